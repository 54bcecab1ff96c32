/*
 * Calls onCopy on the DiffDialog passed to the constructor each time an action event arrives,
 * passing the event through unchanged.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DiffViewerActionListenerP implements ActionListener {

    private DiffDialog dlg;

    DiffViewerActionListenerP( DiffDialog dlg ) {
        this.dlg = dlg;
    }

    public void actionPerformed( ActionEvent e ) {
        dlg.onCopy( e );
    }
    
}
