/*
 * Calls showAboutDialog on the DiffDialog passed to the constructor each time an action event
 * arrives, passing the event through unchanged.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DiffViewerActionListenerB implements ActionListener {

    DiffDialog diffViewer;

    DiffViewerActionListenerB( DiffDialog winDiff ) {
        diffViewer = winDiff;
    }

    public void actionPerformed( ActionEvent e ) {
        diffViewer.showAboutDialog( e );
    }
}
