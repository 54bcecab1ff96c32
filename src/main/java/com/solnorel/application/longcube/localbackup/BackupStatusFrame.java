package com.solnorel.application.longcube.localbackup;

import java.awt.BorderLayout;

import javax.swing.JFrame;

/**
 * The report of the running backup when no main window is open. A plain form: it serves only
 * LocalBackupMain.showRunningBackupReport(), which nothing calls.
 */
public class BackupStatusFrame extends JFrame {
	public BackupStatusFrame(int outcome, NodeIterator files, long begin, long end, String remark) {
		super(LocalizedStrings.localize("longcube_backup"));
		getContentPane().add(BackupReportFrame.createReportView(outcome, files, begin, end, remark),
			BorderLayout.CENTER);
	}

	public void closeWindow() {
		dispose();
	}
}
