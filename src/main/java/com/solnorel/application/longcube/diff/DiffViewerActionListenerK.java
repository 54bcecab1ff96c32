/*
 * Calls onNextDifference on the DiffDialog passed to the constructor each time an action event
 * arrives, passing the event through unchanged.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DiffViewerActionListenerK implements ActionListener {

    private DiffDialog dlg;

    DiffViewerActionListenerK( DiffDialog dlg ) {
        this.dlg = dlg;
    }

    public void actionPerformed( ActionEvent e ) {
        dlg.onNextDifference( e );
    }
    
}
