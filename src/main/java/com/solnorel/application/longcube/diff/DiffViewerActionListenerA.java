/*
 * Calls closeWindow on the DiffDialog passed to the constructor each time an action event arrives,
 * passing the event through unchanged.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DiffViewerActionListenerA implements ActionListener {

    DiffDialog diffViewer;

    DiffViewerActionListenerA( DiffDialog winDiff ) {
        diffViewer = winDiff;
    }

    public void actionPerformed( ActionEvent e ) {
        diffViewer.closeWindow( e );
    }
}
