/*
 * Relays every action event to onCancel on the RestoreDialog given to its constructor, which
 * disposes that dialog.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CancelListener implements ActionListener {
    private RestoreDialog dialog;
    
    CancelListener(RestoreDialog dialog) {
        this.dialog= dialog;
    }

    public void actionPerformed(ActionEvent evt) {
        dialog.onCancel(evt);
    }
}
