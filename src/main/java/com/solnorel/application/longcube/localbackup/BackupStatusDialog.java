package com.solnorel.application.longcube.localbackup;

import java.awt.BorderLayout;

import javax.swing.JDialog;

/**
 * The report of the running backup over the main window. A plain form: it serves only
 * LocalBackupMain.showRunningBackupReport(), which nothing calls.
 */
public class BackupStatusDialog extends JDialog {
	public BackupStatusDialog(ControlCenterFrame owner, int outcome, NodeIterator files, long begin, long end,
			String remark) {
		super(owner, LocalizedStrings.localize("longcube_backup"));
		getContentPane().add(BackupReportFrame.createReportView(outcome, files, begin, end, remark),
			BorderLayout.CENTER);
	}

	public void closeWindow() {
		dispose();
	}
}
