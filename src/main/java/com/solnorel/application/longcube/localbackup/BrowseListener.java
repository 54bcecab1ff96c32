/*
 * Forwards each action event to onBrowse on the RestoreDialog it was constructed with, keeping no
 * other state.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BrowseListener implements ActionListener {
    private RestoreDialog dialog;
    
    BrowseListener(RestoreDialog dialog) {
        this.dialog= dialog;
    }
    
    public void actionPerformed(ActionEvent evt) {
        dialog.onBrowse(evt);
    }
}
