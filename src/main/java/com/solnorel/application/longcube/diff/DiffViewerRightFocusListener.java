package com.solnorel.application.longcube.diff;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class DiffViewerRightFocusListener extends FocusAdapter {

    private DiffDialog diffViewer;

    DiffViewerRightFocusListener( DiffDialog winDiff ) {
        diffViewer = winDiff;
    }

    public void focusGained( FocusEvent evt ) {
        diffViewer.onRightFocusGained( evt );
    }
}
