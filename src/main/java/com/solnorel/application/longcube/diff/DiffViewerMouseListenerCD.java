/*
 * Forwards each mouse press and release to the given DiffDialog's onRightMousePressed and
 * onRightMouseReleased; other mouse events keep MouseAdapter's empty handlers.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DiffViewerMouseListenerCD extends MouseAdapter {

    private DiffDialog diffViewer;

    DiffViewerMouseListenerCD( DiffDialog winDiff ) {
        diffViewer = winDiff;
    }

    public void mousePressed( MouseEvent evt ) {
        diffViewer.onRightMousePressed( evt );
    }

    public void mouseReleased( MouseEvent evt ) {
        diffViewer.onRightMouseReleased( evt );
    }
}
