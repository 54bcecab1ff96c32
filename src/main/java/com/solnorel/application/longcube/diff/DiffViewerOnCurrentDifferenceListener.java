package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DiffViewerOnCurrentDifferenceListener implements ActionListener {

    private DiffDialog dlg;

    DiffViewerOnCurrentDifferenceListener( DiffDialog dlg ) {
        this.dlg = dlg;
    }

    public void actionPerformed( ActionEvent e ) {
        dlg.onCurrentDifference( e );
    }
    
}
