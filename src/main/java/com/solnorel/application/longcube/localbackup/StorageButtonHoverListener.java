/*
 * Forwards the mouse entering the storage button to BackupSummaryPanel.onStorageHover, which
 * highlights the storage panel.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class StorageButtonHoverListener extends MouseAdapter {
    private BackupSummaryPanel panel;

    StorageButtonHoverListener(BackupSummaryPanel panel) {
	this.panel = panel;
    }

    public void mouseEntered(MouseEvent evt) {
	panel.onStorageHover(evt);
    }
}
