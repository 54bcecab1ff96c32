/*
 * Forwards every action event it receives, unchanged, to the owning BackupProgressPanel's
 * onStopClicked handler.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OwnerActionRelay implements ActionListener {

    private BackupProgressPanel owner = null;

    OwnerActionRelay(BackupProgressPanel owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        owner.onStopClicked(e);
    }

}
