/*
 * Relays each caret update from the text component it is registered on into onRightCaretMoved on
 * the DiffDialog given at construction.
 */
package com.solnorel.application.longcube.diff;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

class DiffViewerCaretListenerB implements CaretListener {

    private DiffDialog diffViewer;

    DiffViewerCaretListenerB( DiffDialog winDiff ) {
        diffViewer = winDiff;
    }

    public void caretUpdate( CaretEvent evt ) {
        diffViewer.onRightCaretMoved( evt );
    }
}
