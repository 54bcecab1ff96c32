package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DiffViewerLastDifferenceListener implements ActionListener {

    private DiffDialog dlg;

    DiffViewerLastDifferenceListener( DiffDialog dlg ) {
        this.dlg = dlg;
    }

    public void actionPerformed( ActionEvent e ) {
        dlg.onLastDifference( e);
    }
    
}
