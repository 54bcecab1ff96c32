/*
 * Calls firstDifference on the DiffDialog held in a private field each time an action event
 * arrives, passing the event through unchanged.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DiffViewerActionListenerC implements ActionListener {

    private DiffDialog diffViewer;

    DiffViewerActionListenerC( DiffDialog winDiff ) {
        diffViewer = winDiff;
    }

    public void actionPerformed( ActionEvent e ) {
        diffViewer.firstDifference( e );
    }
}
