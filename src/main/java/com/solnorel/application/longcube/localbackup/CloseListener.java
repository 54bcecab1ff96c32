/*
 * Routes the Close button of BackupDiagnosisFrame to onClose, which disposes the frame and
 * notifies LocalBackupMain with its backup path.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CloseListener implements ActionListener {
	private BackupDiagnosisFrame adaptee = null;

	CloseListener(BackupDiagnosisFrame adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.onClose(e);
	}
}
