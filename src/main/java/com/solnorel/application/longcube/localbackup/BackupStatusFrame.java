package com.solnorel.application.longcube.localbackup;

import java.awt.BorderLayout;

import javax.swing.JFrame;

/**
 * The report of the running backup when no main window is open. A plain form for now; the full window comes
 * with the history and reports work.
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
