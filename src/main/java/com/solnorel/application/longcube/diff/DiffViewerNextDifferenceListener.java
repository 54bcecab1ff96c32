package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DiffViewerNextDifferenceListener implements ActionListener {

    private DiffDialog dlg;

    DiffViewerNextDifferenceListener( DiffDialog dlg ) {
        this.dlg = dlg;
    }

    public void actionPerformed( ActionEvent e ) {
        dlg.onNextDifference( e );
    }
    
}
