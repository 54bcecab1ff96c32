/*
 * Calls findNext on the DiffDialog passed to the constructor each time an action event arrives,
 * passing the event through unchanged.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DiffViewerActionListenerS implements ActionListener {

    private DiffDialog dlg;

    DiffViewerActionListenerS( DiffDialog dlg ) {
        this.dlg = dlg;
    }

    public void actionPerformed( ActionEvent e ) {
        dlg.findNext( e );
    }
}
