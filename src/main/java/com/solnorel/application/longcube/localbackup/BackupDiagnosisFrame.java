/*
 * Shows a window that summarizes one system diagnosis run. The constructor stores the status code,
 * the start and end times and the details text. buildUi then turns them into localized labels
 * inside a collapsible summary section, placed above a scrollable details area. The status and
 * times are read only once, while the window is built, so later changes to the fields are not
 * shown. Button and label events reach the frame through small listener classes that call onClose,
 * onControlCenter and onToggleSummary.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.Border;

import com.solnorel.ui.UiColors;
import com.solnorel.util.Clock;

/**
 * <p>Title: BackupDiagnosisFrame</p>
 * <p>Description: Shows the system diagnosis summary which indicates whether the diagnosis was
 * successful or not.</p>
 */

public class BackupDiagnosisFrame extends JFrame {

	/**
	 * Passed to LocalBackupMain.closeReportFrame when the window is closed; nothing else in this
	 * class reads it.
	 */
	String backupPath = null;
	/**
	 * Code that buildUi maps to a status message; the default of 0 falls through to the
	 * unknown-status text.
	 */
	int status = 0;
	/**
	 * Times of zero or below are shown as the localized unknown text instead of being formatted by
	 * Clock.formatTime.
	 */
	long startTime = 0;
	long endTime = 0;
	String details = "";
	/**
	 * onToggleSummary swaps these two icons on toggleLabel: lessIcon while the summary is shown,
	 * moreIcon while it is hidden.
	 */
	ImageIcon lessIcon = new ImageIcon(BackupDiagnosisFrame.class.getResource("img/less.png"));
	ImageIcon moreIcon = new ImageIcon(BackupDiagnosisFrame.class.getResource("img/more.png"));
	ImageIcon logoIcon = new ImageIcon(BackupReportFrame.class.getResource("img/backup_logo32.png"));
	JPanel mainPanel = new JPanel();
	BorderLayout mainLayout = new BorderLayout();
	JPanel contentPanel = new JPanel();
	JPanel bottomPanel = new JPanel();
	BorderLayout bottomLayout = new BorderLayout();
	JPanel buttonPanel = new JPanel();
	JButton closeButton = new JButton();
	Border buttonBorder = BorderFactory.createEmptyBorder(10, 10, 10, 10);
	Border contentBorder = BorderFactory.createEmptyBorder(10, 10, 10, 10);
	BorderLayout contentLayout = new BorderLayout();
	JPanel sectionPanel = new JPanel();
	JPanel centerPanel = new JPanel();
	BorderLayout sectionLayout = new BorderLayout();
	JPanel labelPanel = new JPanel();
	JPanel valuePanel = new JPanel();
	GridLayout buttonLayout = new GridLayout();
	GridLayout labelLayout = new GridLayout();
	GridLayout valueLayout = new GridLayout();
	BorderLayout textLayout = new BorderLayout();
	JScrollPane detailsScroll = new JScrollPane();
	JTextArea detailsArea = new JTextArea();
	JLabel outcomeCaption = new JLabel();
	JLabel endTimeCaption = new JLabel();
	JLabel startTimeCaption = new JLabel();
	JLabel statusLabel = new JLabel();
	JLabel endTimeValue = new JLabel();
	JLabel startTimeValue = new JLabel();
	JPanel detailsHeader = new JPanel();
	BorderLayout detailsHeaderLayout = new BorderLayout();
	JLabel detailsCaption = new JLabel();
	JPanel detailsRule = new JPanel();
	Border ruleBorder = BorderFactory.createEmptyBorder(7, 0, 0, 0);
	BorderLayout ruleLayout = new BorderLayout();
	JPanel summaryHeader = new JPanel();
	JPanel summaryBody = new JPanel();
	BorderLayout summaryHeaderLayout = new BorderLayout();
	BorderLayout summaryBodyLayout = new BorderLayout();
	Border summaryBorder = BorderFactory.createEmptyBorder(5, 13, 5, 0);
	JLabel summaryCaption = new JLabel();
	JPanel summaryRule = new JPanel();
	Border summaryRuleBorder = BorderFactory.createEmptyBorder(7, 0, 0, 0);
	BorderLayout summaryRuleLayout = new BorderLayout();
	JLabel toggleLabel = new JLabel();
	Border textBorder = BorderFactory.createEmptyBorder(3, 7, 3, 7);
	JButton controlCenterButton = new JButton();

	/**
	 * Stores every argument before calling buildUi, because buildUi reads status, both times and
	 * details to fill its labels.
	 */
	public BackupDiagnosisFrame(String backupPath, int status, long startTime, long endTime, String details) {
		super(LocalizedStrings.localize("system_diagnosis"));
		this.backupPath = backupPath;
		this.status = status;
		this.startTime = startTime;
		this.endTime = endTime;
		this.details = details;

		// Any exception from building the layout is printed and swallowed, so the constructor
		// still returns, possibly with a partial layout.
		try {
			this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			buildUi();
			// pack sizes the window from mainPanel's 450 by 300 preferred size plus the frame
			// decorations.
			this.pack();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Build the user interface for the report.
	 * @throws Exception
	 */

	private void buildUi() throws Exception {

		this.setIconImage(logoIcon.getImage());
		mainPanel.setPreferredSize(new Dimension(450,300));
		mainPanel.setLayout(mainLayout);
		bottomPanel.setLayout(bottomLayout);
		closeButton.setText(LocalizedStrings.localize("close"));
		closeButton.addActionListener(new CloseListener(this));
		buttonPanel.setBorder(buttonBorder);
		buttonPanel.setLayout(buttonLayout);
		contentPanel.setBorder(contentBorder);
		contentPanel.setLayout(contentLayout);
		sectionPanel.setLayout(sectionLayout);
		labelPanel.setLayout(labelLayout);
		valuePanel.setLayout(valueLayout);
		centerPanel.setLayout(textLayout);
		// The details text is read-only and wraps at word boundaries, so long lines wrap to the
		// viewport width instead of scrolling sideways.
		detailsArea.setBorder(textBorder);
		detailsArea.setEditable(false);
		detailsArea.setText(details);
		detailsArea.setLineWrap(true);
		detailsArea.setWrapStyleWord(true);
		labelLayout.setHgap(5);
		// Three rows with no fixed column count give a single column here. labelPanel and
		// valuePanel use the same grid and gaps so each caption lines up with its value.
		labelLayout.setRows(3);
		labelLayout.setVgap(5);
		valueLayout.setHgap(5);
		valueLayout.setRows(3);
		valueLayout.setVgap(5);
		outcomeCaption.setText(LocalizedStrings.localize("outcome"));
		endTimeCaption.setText(LocalizedStrings.localize("end_time_"));
		startTimeCaption.setText(LocalizedStrings.localize("start_time_"));

		// Status codes: 2 success, 3 failure, 4 stopped, 5 canceled

		switch (status) {
			case 2:
				statusLabel.setText(LocalizedStrings.localize("system_diagnosis_completed_successfully"));
				break;
			case 3:
				statusLabel.setText(LocalizedStrings.localize("system_diagnosis_failed"));
				break;
			case 4:
				statusLabel.setText(LocalizedStrings.localize("system_diagnosis_stopped"));
				break;
			case 5:
				statusLabel.setText(LocalizedStrings.localize("system_diagnosis_canceled"));
				break;
			// Any code outside 2 to 5, such as 0, 1 or 7, shows the unknown-status text rather
			// than failing.
			default:
				statusLabel.setText(LocalizedStrings.localize("system_diagnosis_status_unknown"));
				break;
		}

		// Build the time panel

		String startDate = null;
		// Only positive times are formatted; zero or a negative time shows the localized unknown
		// text.
		if (startTime > 0)
			startDate = Clock.formatTime(startTime);
		else
			startDate = LocalizedStrings.localize("unknown");
		startTimeValue.setText(startDate);
		String endDate = null;
		if (endTime > 0)
			endDate = Clock.formatTime(endTime);
		else
			endDate = LocalizedStrings.localize("unknown");
		endTimeValue.setText(endDate);

		// Build the details panel

		contentLayout.setHgap(5);
		contentLayout.setVgap(5);
		sectionLayout.setHgap(0);
		sectionLayout.setVgap(0);
		detailsHeader.setLayout(detailsHeaderLayout);
		detailsCaption.setText(LocalizedStrings.localize("details"));
		detailsHeaderLayout.setHgap(3);
		detailsHeaderLayout.setVgap(3);
		// The empty top border of 7 pixels pushes the separator down from the top of the header
		// row it shares with the caption.
		detailsRule.setBorder(ruleBorder);
		detailsRule.setLayout(ruleLayout);

		// Build the summary panel

		summaryHeader.setLayout(summaryHeaderLayout);
		summaryBody.setLayout(summaryBodyLayout);
		summaryBodyLayout.setHgap(5);
		summaryBodyLayout.setVgap(5);
		textLayout.setHgap(5);
		textLayout.setVgap(5);
		summaryBody.setBorder(summaryBorder);
		summaryCaption.setText(LocalizedStrings.localize("summary"));
		summaryHeaderLayout.setHgap(3);
		summaryHeaderLayout.setVgap(3);
		summaryRule.setBorder(summaryRuleBorder);
		summaryRule.setLayout(summaryRuleLayout);
		// The summary body starts visible, so the toggle starts with the less icon;
		// onToggleSummary relies on the icon matching the visibility.
		toggleLabel.setIcon(lessIcon);
		toggleLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// A mouse listener is used because a JLabel fires no action events; the toggle runs when
		// the mouse button is released over it.
		toggleLabel.addMouseListener(new SummaryToggleListener(this));

		// Assemble the panel

		buttonLayout.setHgap(5);
		buttonLayout.setVgap(5);
		controlCenterButton.setText(LocalizedStrings.localize("control_center"));
		controlCenterButton.addActionListener(new ControlCenterListener2(this));
		this.getContentPane().add(mainPanel);
		// Content fills the center so it takes any extra height, while the bottom bar keeps its
		// preferred height under a one-pixel top line drawn by its matte border.
		mainPanel.add(contentPanel, BorderLayout.CENTER);
		mainPanel.add(bottomPanel, BorderLayout.SOUTH);
		bottomPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UiColors.frameBorderColor));
		bottomPanel.add(buttonPanel, BorderLayout.EAST);
		// Both buttons go into buttonPanel's default single-row grid, which gives them equal
		// widths.
		buttonPanel.add(controlCenterButton);
		buttonPanel.add(closeButton);
		contentPanel.add(centerPanel, BorderLayout.CENTER);
		// The text area becomes the scroll pane's view by being added to its viewport.
		detailsScroll.getViewport().add(detailsArea);
		// The summary section sits north at its preferred height and the details area takes the
		// center, so hiding the summary body gives the freed height to the details text.
		contentPanel.add(sectionPanel, BorderLayout.NORTH);
		// Captions and values must be added in the same order, since each grid fills row by row
		// and the rows pair outcome, start time and end time.
		labelPanel.add(outcomeCaption);
		labelPanel.add(startTimeCaption);
		labelPanel.add(endTimeCaption);
		valuePanel.add(statusLabel);
		valuePanel.add(startTimeValue);
		valuePanel.add(endTimeValue);
		centerPanel.add(detailsScroll, BorderLayout.CENTER);
		centerPanel.add(detailsHeader, BorderLayout.NORTH);
		detailsRule.add(new JSeparator(SwingConstants.HORIZONTAL), BorderLayout.CENTER);
		detailsHeader.add(detailsCaption, BorderLayout.WEST);
		detailsHeader.add(detailsRule, BorderLayout.CENTER);
		summaryBody.add(labelPanel, BorderLayout.WEST);
		summaryBody.add(valuePanel, BorderLayout.CENTER);
		sectionPanel.add(summaryBody, BorderLayout.CENTER);
		sectionPanel.add(summaryHeader, BorderLayout.NORTH);
		summaryRule.add(new JSeparator(SwingConstants.HORIZONTAL), BorderLayout.CENTER);
		summaryHeader.add(summaryCaption, BorderLayout.WEST);
		summaryHeader.add(summaryRule, BorderLayout.CENTER);
		// The toggle label sits at the east end of the summary header, after the separator that
		// fills the remaining width.
		summaryHeader.add(toggleLabel, BorderLayout.EAST);
	}

	/**
	 * Close the report.
	 * @param event ActionEvent
	 */

	public void onClose(ActionEvent event) {
		// Disposes first, then notifies LocalBackupMain with the backup path the frame was built
		// with.
		this.dispose();
		LocalBackupMain.closeReportFrame(backupPath);
	}

	/**
	 * Toggles the summary section between being visible and being invisible.
	 */

	public void onToggleSummary(MouseEvent event) {
		// Only the summary body is hidden or shown; the summary header with its caption and toggle
		// stays visible so it can be clicked again.
		if (summaryBody.isVisible()) {
			summaryBody.setVisible(false);
			toggleLabel.setIcon(moreIcon);
		}
		else {
			summaryBody.setVisible(true);
			toggleLabel.setIcon(lessIcon);
		}
	}

	/**
	 * Switch to the backup control center.
	 * @param event ActionEvent
	 */

	public void onControlCenter(ActionEvent event) {
		// Delegates straight to LocalBackupMain.recoverInterruptedBackup and leaves this window
		// open.
		LocalBackupMain.recoverInterruptedBackup();
	}

}
