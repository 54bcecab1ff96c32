package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DiffViewerFirstDifferenceListener implements ActionListener {

    private DiffDialog diffViewer;

    DiffViewerFirstDifferenceListener( DiffDialog winDiff ) {
        diffViewer = winDiff;
    }

    public void actionPerformed( ActionEvent e ) {
        diffViewer.firstDifference( e );
    }
}
