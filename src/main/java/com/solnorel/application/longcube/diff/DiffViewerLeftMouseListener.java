package com.solnorel.application.longcube.diff;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DiffViewerLeftMouseListener extends MouseAdapter {

    private DiffDialog diffViewer;

    DiffViewerLeftMouseListener( DiffDialog winDiff ) {
        diffViewer = winDiff;
    }

    public void mousePressed( MouseEvent evt ) {
        diffViewer.onLeftMousePressed( evt );
    }

    public void mouseReleased( MouseEvent evt ) {
        diffViewer.onRightMousePressed( evt );
    }
}
