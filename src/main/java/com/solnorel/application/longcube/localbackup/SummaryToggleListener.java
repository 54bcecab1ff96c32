/*
 * Toggles the summary section of BackupDiagnosisFrame when the mouse is released over its toggle
 * label; MouseAdapter ignores all other mouse events.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class SummaryToggleListener extends MouseAdapter {
	private BackupDiagnosisFrame adaptee = null;

	SummaryToggleListener(BackupDiagnosisFrame adaptee) {
		this.adaptee = adaptee;
	}

	public void mouseReleased(MouseEvent e) {
		adaptee.onToggleSummary(e);
	}
}
