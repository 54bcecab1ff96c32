/*
 * Forwards the mouse entering the files button to BackupSummaryPanel.onFilesHover, which
 * highlights the files panel.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class FilesButtonHoverListener extends MouseAdapter {
    private BackupSummaryPanel panel;

    FilesButtonHoverListener(BackupSummaryPanel panel) {
	this.panel = panel;
    }

    public void mouseEntered(MouseEvent evt) {
	panel.onFilesHover(evt);
    }
}
