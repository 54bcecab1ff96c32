/*
 * Calls onLeftFocusGained on the given DiffDialog whenever the watched component gains focus; loss
 * of focus falls to FocusAdapter's empty default.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class DiffViewerFocusListenerA extends FocusAdapter {

    private DiffDialog diffViewer;

    DiffViewerFocusListenerA( DiffDialog winDiff ) {
        diffViewer = winDiff;
    }

    public void focusGained( FocusEvent evt ) {
        diffViewer.onLeftFocusGained( evt );
    }
}
