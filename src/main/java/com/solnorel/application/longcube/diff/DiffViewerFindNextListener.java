package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DiffViewerFindNextListener implements ActionListener {

    private DiffDialog dlg;

    DiffViewerFindNextListener( DiffDialog dlg ) {
        this.dlg = dlg;
    }

    public void actionPerformed( ActionEvent e ) {
        dlg.findNext( e );
    }
}
