package com.solnorel.application.longcube.diff;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

class DiffViewerLeftCaretListener implements CaretListener {

    private DiffDialog diffViewer;

    DiffViewerLeftCaretListener( DiffDialog winDiff ) {
        diffViewer = winDiff;
    }

    public void caretUpdate( CaretEvent evt ) {
        diffViewer.onLeftCaretMoved( evt );
    }
}
