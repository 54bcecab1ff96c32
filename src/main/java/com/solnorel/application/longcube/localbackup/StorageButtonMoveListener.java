/*
 * Forwards each mouse move over the storage button to BackupSummaryPanel.onStorageMove, which
 * highlights the storage panel again.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class StorageButtonMoveListener extends MouseMotionAdapter {
    private BackupSummaryPanel panel;

    StorageButtonMoveListener(BackupSummaryPanel panel) {
	this.panel = panel;
    }

    public void mouseMoved(MouseEvent evt) {
	panel.onStorageMove(evt);
    }
}
