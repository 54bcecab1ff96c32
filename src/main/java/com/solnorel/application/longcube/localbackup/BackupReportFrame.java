package com.solnorel.application.longcube.localbackup;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import com.solnorel.util.Clock;

/**
 * The report of one backup: outcome, start and end, remark and the files of the backup. A plain form for now;
 * the full report window comes with the history and reports work.
 */
public class BackupReportFrame extends JFrame {
	private final String logId;

	public BackupReportFrame(String logId, int outcome, NodeIterator files, long begin, long end, String remark) {
		this.logId = logId;
		setTitle(LocalizedStrings.localize("backup_report"));
		setIconImage(new ImageIcon(BackupReportFrame.class.getResource("img/backup_logo32.png")).getImage());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		getContentPane().add(createReportView(outcome, files, begin, end, remark), BorderLayout.CENTER);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				LocalBackupMain.closeReportFrame(BackupReportFrame.this.logId);
			}
		});
	}

	/**
	 * The text of a backup report, shared with the progress report windows.
	 */
	static JComponent createReportView(int outcome, NodeIterator files, long begin, long end, String remark) {
		StringBuilder text = new StringBuilder();
		text.append(LocalizedStrings.localize("outcome")).append(' ').append(outcome).append('\n');
		text.append(LocalizedStrings.localize("start_time_")).append(' ').append(Clock.formatTime(begin)).append('\n');
		text.append(LocalizedStrings.localize("end_time_")).append(' ').append(Clock.formatTime(end)).append('\n');
		if (remark != null) {
			text.append('\n').append(remark).append('\n');
		}
		if (files != null) {
			text.append('\n');
			while (files.hasNodes()) {
				LocalBackupDatabase.FileRecord file = files.nextNode();
				if (file != null && file.isFile()) {
					text.append(file.getPath()).append('\n');
				}
			}
		}
		JTextArea area = new JTextArea(text.toString());
		area.setEditable(false);
		JScrollPane scroll = new JScrollPane(area);
		scroll.setPreferredSize(new Dimension(500, 350));
		return scroll;
	}
}
