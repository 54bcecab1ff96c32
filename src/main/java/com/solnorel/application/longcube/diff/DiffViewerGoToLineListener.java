package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DiffViewerGoToLineListener implements ActionListener {

    private DiffDialog dlg;

    DiffViewerGoToLineListener( DiffDialog dlg ) {
        this.dlg = dlg;
    }

    public void actionPerformed( ActionEvent e ) {
        dlg.showGoToLineDialog( e);
    }
    
}
