/*
 * Calls onCurrentDifference on the DiffDialog passed to the constructor each time an action event
 * arrives, passing the event through unchanged.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DiffViewerActionListenerJ implements ActionListener {

    private DiffDialog dlg;

    DiffViewerActionListenerJ( DiffDialog dlg ) {
        this.dlg = dlg;
    }

    public void actionPerformed( ActionEvent e ) {
        dlg.onCurrentDifference( e );
    }
    
}
