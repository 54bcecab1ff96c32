/*
 * Relays each caret update from the text component it is registered on into onLeftCaretMoved on
 * the DiffDialog given at construction.
 */
package com.solnorel.application.longcube.diff;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

class DiffViewerCaretListenerA implements CaretListener {

    private DiffDialog diffViewer;

    DiffViewerCaretListenerA( DiffDialog winDiff ) {
        diffViewer = winDiff;
    }

    public void caretUpdate( CaretEvent evt ) {
        diffViewer.onLeftCaretMoved( evt );
    }
}
