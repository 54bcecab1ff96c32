package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DiffViewerCopyListener implements ActionListener {

    private DiffDialog dlg;

    DiffViewerCopyListener( DiffDialog dlg ) {
        this.dlg = dlg;
    }

    public void actionPerformed( ActionEvent e ) {
        dlg.onCopy( e );
    }
    
}
