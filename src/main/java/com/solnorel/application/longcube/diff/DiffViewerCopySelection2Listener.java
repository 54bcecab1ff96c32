package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DiffViewerCopySelection2Listener implements ActionListener {

    private DiffDialog diffViewer;

    DiffViewerCopySelection2Listener( DiffDialog winDiff ) {
        diffViewer = winDiff;
    }

    public void actionPerformed( ActionEvent e ) {
        diffViewer.copySelection2( e );
    }
}
