/*
 * Routes the control center button of BackupDiagnosisFrame to onControlCenter, which calls
 * LocalBackupMain.recoverInterruptedBackup.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ControlCenterListener2 implements ActionListener {
	private BackupDiagnosisFrame adaptee = null;

	ControlCenterListener2(BackupDiagnosisFrame adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.onControlCenter(e);
	}
}
