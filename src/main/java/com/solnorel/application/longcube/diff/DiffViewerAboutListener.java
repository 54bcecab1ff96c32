package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DiffViewerAboutListener implements ActionListener {

    DiffDialog diffViewer;

    DiffViewerAboutListener( DiffDialog winDiff ) {
        diffViewer = winDiff;
    }

    public void actionPerformed( ActionEvent e ) {
        diffViewer.showAboutDialog( e );
    }
}
