/*
 * Forwards every action event it receives, unchanged, to the owning BackupProgressPanel's
 * onReportClicked handler.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OwnerCommandRelay implements ActionListener {

    private BackupProgressPanel owner = null;

    OwnerCommandRelay(BackupProgressPanel owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        owner.onReportClicked(e);
    }

}
