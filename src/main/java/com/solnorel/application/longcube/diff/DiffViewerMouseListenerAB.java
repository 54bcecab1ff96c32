/*
 * Forwards each mouse press and release to the given DiffDialog's onLeftMousePressed and
 * onLeftMouseReleased; other mouse events keep MouseAdapter's empty handlers.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DiffViewerMouseListenerAB extends MouseAdapter {

    private DiffDialog diffViewer;

    DiffViewerMouseListenerAB( DiffDialog winDiff ) {
        diffViewer = winDiff;
    }

    public void mousePressed( MouseEvent evt ) {
        diffViewer.onLeftMousePressed( evt );
    }

    public void mouseReleased( MouseEvent evt ) {
        diffViewer.onLeftMouseReleased( evt );
    }
}
