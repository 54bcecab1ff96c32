/*
 * Builds a window that shows one backup's outcome, start and end times, and a read-only text of
 * its remark and file paths. The constructor stores the values and turns the file iterator and
 * remark into text once through reportText. It then lays out the components in buildUi and packs
 * the window. outcomeText and reportText are static, so createReportView reuses them to build a
 * bare scrolling text view without this frame. The Close button disposes the window and passes
 * logId to LocalBackupMain.closeReportFrame.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import com.solnorel.ui.UiColors;
import com.solnorel.util.Clock;

/**
 * The report window of one backup: the outcome, the start and end times, the remark and the files of the
 * backup, with the same layout as the restore and diagnosis reports.
 */
public class BackupReportFrame extends JFrame {
	/**
	 * Key handed to LocalBackupMain.closeReportFrame when Close is pressed; stays null unless the
	 * constructor is given one.
	 */
	String logId = null;
	int outcome = 0;
	/**
	 * A start or end time of zero or less is shown as unknown in the summary instead of being
	 * formatted.
	 */
	long startTime = 0;
	long endTime = 0;
	/**
	 * Remark and file list as text, built once in the constructor; the area shows this string, not
	 * the live iterator.
	 */
	String details = "";

	/**
	 * Loaded from the class's img folder at construction; toggleLabel shows lessIcon while
	 * summaryBody is visible and moreIcon while it is hidden.
	 */
	ImageIcon lessIcon = new ImageIcon(BackupReportFrame.class.getResource("img/less.png"));
	ImageIcon moreIcon = new ImageIcon(BackupReportFrame.class.getResource("img/more.png"));
	ImageIcon logoIcon = new ImageIcon(BackupReportFrame.class.getResource("img/backup_logo32.png"));

	JPanel mainPanel = new JPanel();
	JPanel centerPanel = new JPanel();
	JPanel southPanel = new JPanel();
	JPanel buttonPanel = new JPanel();
	JButton closeButton = new JButton();
	JButton controlCenterButton = new JButton();
	JPanel summaryPanel = new JPanel();
	JPanel summaryHeaderPanel = new JPanel();
	JPanel summaryBody = new JPanel();
	JPanel summarySeparatorPanel = new JPanel();
	JPanel labelPanel = new JPanel();
	JPanel valuePanel = new JPanel();
	JPanel contentPanel = new JPanel();
	JPanel detailsPanel = new JPanel();
	JPanel detailsContent = new JPanel();
	JScrollPane scrollPane = new JScrollPane();
	JTextArea reportArea = new JTextArea();
	JLabel summaryLabel = new JLabel();
	JLabel toggleLabel = new JLabel();
	JLabel outcomeLabel = new JLabel();
	JLabel startTimeLabel = new JLabel();
	JLabel endTimeLabel = new JLabel();
	JLabel statusValueLabel = new JLabel();
	JLabel startValueLabel = new JLabel();
	JLabel endValueLabel = new JLabel();
	JLabel detailsLabel = new JLabel();
	/**
	 * One empty-border instance is shared by the summary separator panel and the details header,
	 * so both separator lines sit 7 pixels below the top of their row.
	 */
	Border separatorBorder = BorderFactory.createEmptyBorder(7, 0, 0, 0);

	/**
	 * The files iterator is read to its end inside reportText here, so a caller cannot walk it
	 * again afterwards.
	 */
	public BackupReportFrame(String logId, int outcome, NodeIterator files, long begin, long end, String remark) {
		super(LocalizedStrings.localize("backup_report"));
		this.logId = logId;
		this.outcome = outcome;
		this.startTime = begin;
		this.endTime = end;
		this.details = reportText(files, remark);

		// An exception from building the layout is printed and not rethrown; pack() is then
		// skipped and the frame is returned as far as it got.
		try {
			// Closing from the title bar only disposes the frame; closeReportFrame is called only
			// from the Close button.
			setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			buildUi();
			pack();
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * Sets up every panel's layout before the adds at the end, because the BorderLayout positions
	 * given to add only take effect on a panel that already uses BorderLayout.
	 */
	private void buildUi() throws Exception {
		setIconImage(logoIcon.getImage());
		// This preferred size of 520 by 380 is what pack() sizes the window content to.
		mainPanel.setPreferredSize(new Dimension(520, 380));
		mainPanel.setLayout(new BorderLayout());
		southPanel.setLayout(new BorderLayout());
		southPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UiColors.borderColor));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// One row of two equal cells with 5-pixel gaps, so both buttons get the same width.
		buttonPanel.setLayout(new GridLayout(1, 2, 5, 5));
		closeButton.setText(LocalizedStrings.localize("close"));
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				onCloseClicked(evt);
			}
		});
		controlCenterButton.setText(LocalizedStrings.localize("control_center"));
		controlCenterButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				onControlCenterClicked(evt);
			}
		});
		centerPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		centerPanel.setLayout(new BorderLayout(5, 5));

		// summary: outcome, start and end
		summaryPanel.setLayout(new BorderLayout());
		summaryHeaderPanel.setLayout(new BorderLayout(3, 3));
		summaryLabel.setText(LocalizedStrings.localize("summary"));
		summarySeparatorPanel.setBorder(separatorBorder);
		summarySeparatorPanel.setLayout(new BorderLayout());
		summarySeparatorPanel.add(new JSeparator(SwingConstants.HORIZONTAL), BorderLayout.CENTER);
		// Starts with lessIcon because summaryBody starts visible; onToggleDetails swaps icon and
		// visibility together to keep them paired.
		toggleLabel.setIcon(lessIcon);
		toggleLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		toggleLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				onToggleDetails(evt);
			}
		});
		summaryHeaderPanel.add(summaryLabel, BorderLayout.WEST);
		summaryHeaderPanel.add(summarySeparatorPanel, BorderLayout.CENTER);
		summaryHeaderPanel.add(toggleLabel, BorderLayout.EAST);
		summaryBody.setLayout(new BorderLayout(5, 5));
		summaryBody.setBorder(BorderFactory.createEmptyBorder(5, 13, 5, 0));
		// Three rows in each grid pair the outcome, start and end labels with their values row by
		// row, so the add order of both panels below must match.
		labelPanel.setLayout(new GridLayout(3, 1, 5, 5));
		valuePanel.setLayout(new GridLayout(3, 1, 5, 5));
		outcomeLabel.setText(LocalizedStrings.localize("outcome"));
		startTimeLabel.setText(LocalizedStrings.localize("start_time_"));
		endTimeLabel.setText(LocalizedStrings.localize("end_time_"));
		statusValueLabel.setText(outcomeText(outcome));
		startValueLabel.setText(startTime > 0 ? Clock.formatTime(startTime) : LocalizedStrings.localize("unknown"));
		endValueLabel.setText(endTime > 0 ? Clock.formatTime(endTime) : LocalizedStrings.localize("unknown"));
		labelPanel.add(outcomeLabel);
		labelPanel.add(startTimeLabel);
		labelPanel.add(endTimeLabel);
		valuePanel.add(statusValueLabel);
		valuePanel.add(startValueLabel);
		valuePanel.add(endValueLabel);
		summaryBody.add(labelPanel, BorderLayout.WEST);
		summaryBody.add(valuePanel, BorderLayout.CENTER);
		summaryPanel.add(summaryHeaderPanel, BorderLayout.NORTH);
		summaryPanel.add(summaryBody, BorderLayout.CENTER);

		// details: the remark and the files of the backup
		contentPanel.setLayout(new BorderLayout(5, 5));
		detailsPanel.setLayout(new BorderLayout(3, 3));
		detailsLabel.setText(LocalizedStrings.localize("details"));
		detailsContent.setBorder(separatorBorder);
		detailsContent.setLayout(new BorderLayout());
		detailsContent.add(new JSeparator(SwingConstants.HORIZONTAL), BorderLayout.CENTER);
		detailsPanel.add(detailsLabel, BorderLayout.WEST);
		detailsPanel.add(detailsContent, BorderLayout.CENTER);
		reportArea.setBorder(BorderFactory.createEmptyBorder(3, 7, 3, 7));
		reportArea.setEditable(false);
		// Putting the caret at position 0 after setting the text opens the scroll view at the top
		// of a long file list.
		reportArea.setText(details);
		reportArea.setCaretPosition(0);
		scrollPane.getViewport().add(reportArea);
		contentPanel.add(detailsPanel, BorderLayout.NORTH);
		contentPanel.add(scrollPane, BorderLayout.CENTER);

		getContentPane().add(mainPanel);
		mainPanel.add(centerPanel, BorderLayout.CENTER);
		mainPanel.add(southPanel, BorderLayout.SOUTH);
		southPanel.add(buttonPanel, BorderLayout.EAST);
		buttonPanel.add(controlCenterButton);
		buttonPanel.add(closeButton);
		centerPanel.add(summaryPanel, BorderLayout.NORTH);
		centerPanel.add(contentPanel, BorderLayout.CENTER);
	}

	/**
	 * The outcome of a backup in words (the outcomes of BackupLogStore).
	 */
	static String outcomeText(int outcome) {
		// Codes 1 to 9 each map to a message key; any other value, such as 0, the field's default,
		// gives unknown.
		switch (outcome) {
		case 1:
			return LocalizedStrings.localize("backup_in_progress");
		case 2:
			return LocalizedStrings.localize("backup_complete");
		case 3:
			return LocalizedStrings.localize("backup_failed");
		case 4:
			return LocalizedStrings.localize("backup_stopped");
		case 5:
			return LocalizedStrings.localize("canceled");
		case 6:
			return LocalizedStrings.localize("completed_with_files_skipped");
		case 7:
			return LocalizedStrings.localize("completed_with_errors");
		case 8:
			return LocalizedStrings.localize("backup_not_enabled");
		case 9:
			return LocalizedStrings.localize("storage_not_connected");
		default:
			return LocalizedStrings.localize("unknown");
		}
	}

	/**
	 * The remark, then the files of the backup, one a line.
	 */
	static String reportText(NodeIterator files, String remark) {
		StringBuilder text = new StringBuilder();
		// A null or empty remark adds nothing, so the text then begins directly with the file
		// list.
		if (remark != null && remark.length() > 0) {
			text.append(remark).append('\n');
		}
		if (files != null) {
			StringBuilder list = new StringBuilder();
			// Reads the iterator until it runs out; null entries and entries whose isFile() is
			// false are skipped, so only file paths are listed.
			while (files.hasNodes()) {
				LocalBackupDatabase.FileRecord file = files.nextNode();
				if (file != null && file.isFile()) {
					list.append(file.getPath()).append('\n');
				}
			}
			// A blank line separates remark and list only when both are non-empty: remark "x" and
			// one file "a" give "x\n\na\n", while no remark gives just "a\n".
			if (text.length() > 0 && list.length() > 0) {
				text.append('\n');
			}
			text.append(list);
		}
		return text.toString();
	}

	/**
	 * The text of a backup report, shared with the progress report windows.
	 */
	static JComponent createReportView(int outcome, NodeIterator files, long begin, long end, String remark) {
		// Unlike the frame, this view formats the times even when they are zero, and prints
		// outcome and times as plain text lines above a blank line and the reportText output.
		StringBuilder text = new StringBuilder();
		text.append(LocalizedStrings.localize("outcome")).append(' ').append(outcomeText(outcome)).append('\n');
		text.append(LocalizedStrings.localize("start_time_")).append(' ').append(Clock.formatTime(begin)).append('\n');
		text.append(LocalizedStrings.localize("end_time_")).append(' ').append(Clock.formatTime(end)).append('\n');
		text.append('\n').append(reportText(files, remark));
		JTextArea area = new JTextArea(text.toString());
		area.setEditable(false);
		JScrollPane scroll = new JScrollPane(area);
		// The preferred size of 500 by 350 is set on the scroll pane, not the text area, so a
		// container that packs gets the same view size whatever the length of the text.
		scroll.setPreferredSize(new Dimension(500, 350));
		return scroll;
	}

	/**
	 * Disposes the window first, then passes logId to LocalBackupMain.closeReportFrame.
	 */
	public void onCloseClicked(ActionEvent evt) {
		dispose();
		LocalBackupMain.closeReportFrame(logId);
	}

	/**
	 * Hides or shows only summaryBody; the header holding the icon stays visible, so another click
	 * brings the body back.
	 */
	public void onToggleDetails(MouseEvent evt) {
		if (summaryBody.isVisible()) {
			summaryBody.setVisible(false);
			toggleLabel.setIcon(moreIcon);
		} else {
			summaryBody.setVisible(true);
			toggleLabel.setIcon(lessIcon);
		}
	}

	/**
	 * Ignores the event and calls LocalBackupMain.recoverInterruptedBackup.
	 */
	public void onControlCenterClicked(ActionEvent evt) {
		LocalBackupMain.recoverInterruptedBackup();
	}
}
