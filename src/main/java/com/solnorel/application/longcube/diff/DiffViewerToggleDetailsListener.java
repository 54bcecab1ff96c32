package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DiffViewerToggleDetailsListener implements ActionListener {

    private DiffDialog diffViewer;

    DiffViewerToggleDetailsListener( DiffDialog winDiff ) {
        diffViewer = winDiff;
    }

    public void actionPerformed( ActionEvent e ) {
        diffViewer.toggleDetails( e );
    }
}
