/*
 * Calls currentDifference on the DiffDialog held in a private field each time an action event
 * arrives, passing the event through unchanged.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DiffViewerActionListenerE implements ActionListener {

    private DiffDialog diffViewer;

    DiffViewerActionListenerE( DiffDialog winDiff ) {
        diffViewer = winDiff;
    }

    public void actionPerformed( ActionEvent e ) {
        diffViewer.currentDifference( e );
    }
}
