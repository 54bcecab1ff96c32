/*
 * Forwards each mouse move over the report button to BackupSummaryPanel.onReportHover, the method
 * the enter listener also calls.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class ReportButtonMoveListener extends MouseMotionAdapter {
    private BackupSummaryPanel panel;

    ReportButtonMoveListener(BackupSummaryPanel panel) {
	this.panel = panel;
    }

    public void mouseMoved(MouseEvent evt) {
	panel.onReportHover(evt);
    }
}
