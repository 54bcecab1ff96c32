/*
 * Forwards the mouse entering the report button to BackupSummaryPanel.onReportHover, which
 * highlights the report panel.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ReportButtonHoverListener extends MouseAdapter {
    private BackupSummaryPanel panel;

    ReportButtonHoverListener(BackupSummaryPanel panel) {
	this.panel = panel;
    }

    public void mouseEntered(MouseEvent evt) {
	panel.onReportHover(evt);
    }
}
