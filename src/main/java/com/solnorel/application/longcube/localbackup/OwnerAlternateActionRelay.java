/*
 * Forwards every action event it receives, unchanged, to the owning BackupProgressPanel's
 * onBackgroundClicked handler.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OwnerAlternateActionRelay implements ActionListener {

    private BackupProgressPanel owner = null;

    OwnerAlternateActionRelay(BackupProgressPanel owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        owner.onBackgroundClicked(e);
    }

}
