/*
 * Shows the outcome of one restore run in a window. The constructor stores the run's path, numeric
 * status, start and end times and report text. buildUi turns them into a summary of three
 * label/value rows above a scrollable, read-only text area. A clickable icon in the summary header
 * hides or shows the summary rows. Close disposes the window and passes the stored path to
 * LocalBackupMain. The other button calls LocalBackupMain.recoverInterruptedBackup.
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
import javax.swing.border.Border;

import com.solnorel.ui.UiColors;
import com.solnorel.util.Clock;

/**
 * This class is for the report window for restore task, which instructs
 * user the outcome of the task, and allows user to view detailed report
 * text.
 */
public class RestoreReportFrame extends JFrame {
    /**
     * Passed to LocalBackupMain.closeReportFrame when the Close button is used.
     */
    String backupPath= null;
    /**
     * buildUi turns this into text: 2 completed successfully, 3 failed, 4 stopped, 5 canceled, and
     * any other value unknown.
     */
    int status= 0;
    /**
     * Times passed to Clock.formatTime. A value of zero or less is shown as unknown instead.
     */
    long startTime= 0;
    long endTime= 0;
    String details= "";

    /**
     * Both icons load from an img folder relative to this class. toggleLabel starts with
     * expandIcon, and onToggleDetails swaps between the two.
     */
    ImageIcon expandIcon = new ImageIcon(RestoreReportFrame.class.getResource("img/less.png"));
    ImageIcon collapseIcon = new ImageIcon(RestoreReportFrame.class.getResource("img/more.png"));

    /**
     * Resolved relative to BackupReportFrame's package, not this class.
     */
    ImageIcon logoIcon = new ImageIcon(BackupReportFrame.class.getResource("img/backup_logo32.png"));

    JPanel mainPanel = new JPanel();
    BorderLayout mainLayout = new BorderLayout();
    JPanel centerPanel = new JPanel();
    JPanel southPanel = new JPanel();
    BorderLayout southLayout = new BorderLayout();
    JPanel buttonPanel = new JPanel();
    JButton closeButton = new JButton();
    Border buttonPanelBorder = BorderFactory.createEmptyBorder(10, 10, 10, 10);
    Border centerBorder = BorderFactory.createEmptyBorder(10, 10, 10, 10);
    BorderLayout centerLayout = new BorderLayout();
    JPanel summaryPanel = new JPanel();
    JPanel contentPanel = new JPanel();
    BorderLayout summaryLayout = new BorderLayout();
    JPanel labelPanel = new JPanel();
    JPanel valuePanel = new JPanel();
    GridLayout buttonLayout = new GridLayout();
    GridLayout labelLayout = new GridLayout();
    GridLayout valueLayout = new GridLayout();
    BorderLayout contentLayout = new BorderLayout();
    JScrollPane scrollPane = new JScrollPane();
    JTextArea reportArea = new JTextArea();

    JLabel outcomeLabel = new JLabel();
    JLabel endTimeLabel = new JLabel();
    JLabel startTimeLabel = new JLabel();
    JLabel statusValueLabel = new JLabel();
    JLabel endValueLabel = new JLabel();
    JLabel startValueLabel = new JLabel();
    JPanel detailsPanel = new JPanel();
    BorderLayout detailsLayout = new BorderLayout();
    JLabel detailsLabel = new JLabel();
    JPanel detailsContent = new JPanel();
    Border detailsBorder = BorderFactory.createEmptyBorder(7, 0, 0, 0);
    BorderLayout detailsContentLayout = new BorderLayout();
    JPanel summaryHeaderPanel = new JPanel();
    JPanel summaryBody = new JPanel();
    BorderLayout summaryHeaderLayout = new BorderLayout();
    BorderLayout summaryBodyLayout = new BorderLayout();
    Border summaryBorder = BorderFactory.createEmptyBorder(5, 13, 5, 0);
    JLabel summaryLabel = new JLabel();
    JPanel summarySeparatorPanel = new JPanel();
    Border separatorBorder = BorderFactory.createEmptyBorder(7, 0, 0, 0);
    BorderLayout separatorLayout = new BorderLayout();
    JLabel toggleLabel = new JLabel();
    Border toggleBorder = BorderFactory.createEmptyBorder(3, 7, 3, 7);
    JButton controlCenterButton = new JButton();

    public RestoreReportFrame(String backupPath, int status, long startTime, long endTime, String details) {
        super(LocalizedStrings.localize("restore_report"));
        // The fields are assigned before buildUi because buildUi reads the status, times and
        // details to fill the labels and the text area.
        this.backupPath= backupPath;
        this.status= status;
        this.startTime= startTime;
        this.endTime= endTime;
        this.details= details;

        // Any exception from building the window is printed and swallowed, so the constructor
        // still returns a frame.
        try {
            setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

            buildUi();

            // pack sizes the frame to fit mainPanel's preferred size of 450 by 300, set in
            // buildUi, plus the frame decorations.
            pack();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    private void buildUi() throws Exception {
        setIconImage(logoIcon.getImage());
        mainPanel.setPreferredSize(new Dimension(450, 300));
        mainPanel.setLayout(mainLayout);
        southPanel.setLayout(southLayout);
        closeButton.setText(LocalizedStrings.localize("close"));
        closeButton.addActionListener(new ReportCloseListener(this));
        buttonPanel.setBorder(buttonPanelBorder);
        buttonPanel.setLayout(buttonLayout);
        centerPanel.setBorder(centerBorder);
        centerPanel.setLayout(centerLayout);
        summaryPanel.setLayout(summaryLayout);
        labelPanel.setLayout(labelLayout);
        valuePanel.setLayout(valueLayout);
        contentPanel.setLayout(contentLayout);
        // toggleBorder is used here only as inner padding around the report text.
        reportArea.setBorder(toggleBorder);
        reportArea.setEditable(false);
        reportArea.setText(details);
        // Wrapping at word boundaries keeps long report lines within the scroll pane's width, so
        // only vertical scrolling is needed.
        reportArea.setLineWrap(true);
        reportArea.setWrapStyleWord(true);
        labelLayout.setHgap(5);
        // Both grids have three rows and are filled in the same order further down, so each label
        // lines up with its value: outcome, start time, end time.
        labelLayout.setRows(3);
        labelLayout.setVgap(5);
        valueLayout.setHgap(5);
        valueLayout.setRows(3);
        valueLayout.setVgap(5);
        outcomeLabel.setText(LocalizedStrings.localize("outcome"));
        endTimeLabel.setText(LocalizedStrings.localize("end_time_"));
        startTimeLabel.setText(LocalizedStrings.localize("start_time_"));
        // For example, status 3 shows the failed text, while 0 or 1 fall through to the unknown
        // text.
        switch (status) {
        case 2:
            statusValueLabel.setText(LocalizedStrings.localize("restore_completed_successfully"));
            break;
        case 3:
            statusValueLabel.setText(LocalizedStrings.localize("restore_failed"));
            break;
        case 4:
            statusValueLabel.setText(LocalizedStrings.localize("restore_stopped"));
            break;
        case 5:
            statusValueLabel.setText(LocalizedStrings.localize("restore_canceled"));
            break;
        default:
            statusValueLabel.setText(LocalizedStrings.localize("restore_status_unknown"));
        }
        // For example, a startTime of 0 shows the unknown text instead of a formatted time.
        String displayText= null;
        if (startTime > 0)
            displayText= Clock.formatTime(startTime);
        else
            displayText= LocalizedStrings.localize("unknown");
        startValueLabel.setText(displayText);
        displayText= null;
        if (endTime > 0)
            displayText= Clock.formatTime(endTime);
        else
            displayText= LocalizedStrings.localize("unknown");
        endValueLabel.setText(displayText);
        centerLayout.setHgap(5);
        centerLayout.setVgap(5);
        summaryLayout.setHgap(0);
        summaryLayout.setVgap(0);
        detailsPanel.setLayout(detailsLayout);
        detailsLabel.setText(LocalizedStrings.localize("details"));
        detailsLayout.setHgap(3);
        detailsLayout.setVgap(3);
        detailsContent.setBorder(detailsBorder);
        detailsContent.setLayout(detailsContentLayout);
        summaryHeaderPanel.setLayout(summaryHeaderLayout);
        summaryBody.setLayout(summaryBodyLayout);
        summaryBodyLayout.setHgap(5);
        summaryBodyLayout.setVgap(5);
        contentLayout.setHgap(5);
        contentLayout.setVgap(5);
        summaryBody.setBorder(summaryBorder);
        summaryLabel.setText(LocalizedStrings.localize("summary"));
        summaryHeaderLayout.setHgap(3);
        summaryHeaderLayout.setVgap(3);
        summarySeparatorPanel.setBorder(separatorBorder);
        summarySeparatorPanel.setLayout(separatorLayout);
        toggleLabel.setIcon(expandIcon);
        toggleLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        toggleLabel.addMouseListener(new DetailsToggleListener(this));
        controlCenterButton.setText(LocalizedStrings.localize("control_center"));
        controlCenterButton.addActionListener(new ControlCenterListener(this));
        buttonLayout.setHgap(5);
        buttonLayout.setVgap(5);

        // The summary sits at the top of centerPanel, with the details header and scrollable
        // report below it. The buttons sit at the east end of a bottom strip that has a one-pixel
        // top border.
        getContentPane().add(mainPanel);
        mainPanel.add(centerPanel, java.awt.BorderLayout.CENTER);
        mainPanel.add(southPanel, java.awt.BorderLayout.SOUTH);
        southPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UiColors.borderColor));
        southPanel.add(buttonPanel, java.awt.BorderLayout.EAST);
        buttonPanel.add(controlCenterButton);
        buttonPanel.add(closeButton);
        centerPanel.add(contentPanel, java.awt.BorderLayout.CENTER);
        // Adding to the viewport makes the text area the scroll pane's view.
        scrollPane.getViewport().add(reportArea);
        centerPanel.add(summaryPanel, java.awt.BorderLayout.NORTH);
        labelPanel.add(outcomeLabel);
        labelPanel.add(startTimeLabel);
        labelPanel.add(endTimeLabel);
        valuePanel.add(statusValueLabel);
        valuePanel.add(startValueLabel);
        valuePanel.add(endValueLabel);
        contentPanel.add(scrollPane, java.awt.BorderLayout.CENTER);
        contentPanel.add(detailsPanel, java.awt.BorderLayout.NORTH);
        // The separator fills the space to the right of the Details label, forming a titled rule.
        detailsContent.add(new JSeparator(SwingConstants.HORIZONTAL), java.awt.BorderLayout.CENTER);
        detailsPanel.add(detailsLabel, java.awt.BorderLayout.WEST);
        detailsPanel.add(detailsContent, java.awt.BorderLayout.CENTER);
        summaryBody.add(labelPanel, java.awt.BorderLayout.WEST);
        summaryBody.add(valuePanel, java.awt.BorderLayout.CENTER);
        summaryPanel.add(summaryBody, java.awt.BorderLayout.CENTER);
        summaryPanel.add(summaryHeaderPanel, java.awt.BorderLayout.NORTH);
        summarySeparatorPanel.add(new JSeparator(SwingConstants.HORIZONTAL), java.awt.BorderLayout.CENTER);
        summaryHeaderPanel.add(summaryLabel, java.awt.BorderLayout.WEST);
        summaryHeaderPanel.add(summarySeparatorPanel, java.awt.BorderLayout.CENTER);
        // The toggle icon sits at the right end of the summary header, so hiding the summary body
        // leaves the header and its toggle visible.
        summaryHeaderPanel.add(toggleLabel, java.awt.BorderLayout.EAST);
    }

    /**
     * Only the Close button reaches this method. Closing through the title bar disposes the frame
     * through DISPOSE_ON_CLOSE without calling closeReportFrame.
     */
    public void onCloseClicked(ActionEvent evt) {
        dispose();
        LocalBackupMain.closeReportFrame(backupPath);
    }

    /**
     * The summary body's visibility is the only state used. A visible body is hidden and shows
     * collapseIcon; a hidden body is shown again with expandIcon.
     */
    public void onToggleDetails(MouseEvent evt) {
        if (summaryBody.isVisible()) {
            summaryBody.setVisible(false);
            toggleLabel.setIcon(collapseIcon);
        } else {
            summaryBody.setVisible(true);
            toggleLabel.setIcon(expandIcon);
        }
    }

    /**
     * The event is not used; the whole action is the static LocalBackupMain call.
     */
    public void onControlCenterClicked(ActionEvent evt) {
        LocalBackupMain.recoverInterruptedBackup();
    }
}
