/*
 * Builds a fixed-size layered Swing dashboard with four areas: last backup result, backup
 * schedule, file count and storage destination. It also has a button that starts a backup check.
 * The constructor sets each button's icon, tooltip, mouse listeners and click handler, then places
 * every component with absolute bounds and a paint layer. It fills each area from the history log
 * and stored settings through the update methods, and only then registers itself with the backup
 * list calculator. Each scan callback queues its label change with SwingUtilities.invokeLater:
 * progress shows a running count, while completion or cancellation re-reads the stored total.
 * Mouse listeners on the report, files and storage buttons call back into the on…Hover and on…Move
 * methods, which highlight the matching sub-panel.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

import com.solnorel.application.longcube.Messages;
import com.solnorel.application.longcube.localbackup.log.BackupLogEntry;
import com.solnorel.application.longcube.localbackup.log.BackupLogStore;
import com.solnorel.ui.Action;
import com.solnorel.ui.AppContext;
import com.solnorel.ui.IconButton;
import com.solnorel.ui.WaitCursor;
import com.solnorel.util.Clock;
import com.solnorel.util.FileUtil;

public class BackupSummaryPanel extends JLayeredPane implements ScanListener {

    /**
     * Preferred size of the panel; the absolute bounds set in initComponents fit inside it, e.g.
     * the storage panel starts at x 355 and is 300 wide, ending at 655 of the 660 pixels.
     */
    private int panelWidth = 660;
    private int panelHeight = 450;

    /**
     * Its image is the background handed to the files and storage panels below.
     */
    ImageIcon backgroundIcon = new ImageIcon(BackupSummaryPanel.class.getResource("img/summary_panel_bg.png"));
    ImageIcon bigBackgroundIcon = new ImageIcon(BackupSummaryPanel.class.getResource("img/summary_panel_bg_big.png"));
    ImageIcon backupButtonIcon = new ImageIcon(BackupSummaryPanel.class.getResource("img/backup_button.png"));
    ImageIcon backupButtonHighlightIcon = new ImageIcon(BackupSummaryPanel.class.getResource("img/backup_button_highlight.png"));
    ImageIcon backupButtonPressedIcon = new ImageIcon(BackupSummaryPanel.class.getResource("img/backup_button_pressed.png"));
    ImageIcon clockIcon = new ImageIcon(BackupSummaryPanel.class.getResource("img/clock_icon.png"));
    ImageIcon computerIcon = new ImageIcon(BackupSummaryPanel.class.getResource("img/computer_icon.png"));

    // status icons
    ImageIcon unknownStatusIcon = new ImageIcon(BackupSummaryPanel.class.getResource("img/status_unknown.png"));
    ImageIcon passStatusIcon = new ImageIcon(BackupSummaryPanel.class.getResource("img/status_pass.png"));
    ImageIcon cancelStatusIcon = new ImageIcon(BackupSummaryPanel.class.getResource("img/status_cancel.png"));
    ImageIcon skippedStatusIcon = new ImageIcon(BackupSummaryPanel.class.getResource("img/status_skipped.png"));
    ImageIcon errorStatusIcon = new ImageIcon(BackupSummaryPanel.class.getResource("img/status_error.png"));
    ImageIcon disabledStatusIcon = new ImageIcon(BackupSummaryPanel.class.getResource("img/status_disabled.png"));

    /**
     * These large icons are what updateBackupReport puts on reportButton, so the small pass icon
     * set in initComponents is replaced before the constructor returns.
     */
    ImageIcon unknownStatusBigIcon = new ImageIcon(BackupSummaryPanel.class.getResource("img/status_unknown_big.png"));
    ImageIcon passStatusBigIcon = new ImageIcon(BackupSummaryPanel.class.getResource("img/status_pass_big.png"));
    ImageIcon cancelStatusBigIcon = new ImageIcon(BackupSummaryPanel.class.getResource("img/status_cancel_big.png"));
    ImageIcon skippedStatusBigIcon = new ImageIcon(BackupSummaryPanel.class.getResource("img/status_skipped_big.png"));
    ImageIcon errorStatusBigIcon = new ImageIcon(BackupSummaryPanel.class.getResource("img/status_error_big.png"));
    ImageIcon disabledStatusBigIcon = new ImageIcon(BackupSummaryPanel.class.getResource("img/status_disabled_big.png"));

    IconButton reportButton = new IconButton();
    IconButton scheduleButton = new IconButton();
    IconButton filesButton = new IconButton();
    JLabel filesLabel = new JLabel();
    IconButton storageButton = new IconButton();
    JLabel storageLabel = new JLabel();
    /**
     * The report and schedule panels are built with a null argument, while the files and storage
     * panels receive the background image; all four sit behind their buttons by layer.
     */
    ReportPanel reportPanel= new ReportPanel(null);
    ScheduleInfoPanel schedulePanel= new ScheduleInfoPanel(null);
    BackupProgressPanel2 filesPanel = new BackupProgressPanel2(backgroundIcon.getImage());
    BackupStatusPanel storagePanel = new BackupStatusPanel(backgroundIcon.getImage());

    IconButton backupNowButton = new IconButton();
    JLabel backupNowLabel = new JLabel();


    /**
     * Any exception from initComponents is printed and construction goes on, so the panel still
     * registers itself as a scan listener.
     */
    public BackupSummaryPanel() {
        try {
            initComponents();
        } catch(Exception e) {
            e.printStackTrace();
        }
	// Registration comes last, after the update methods have filled the labels that scan callbacks
	// later overwrite.
	LocalBackupMain.getBackupListCalculator().addListener(this);
    }

    private void initComponents() throws Exception {

	// Non-opaque so the parent's background shows through wherever no child component paints.
	setOpaque(false);

	setPreferredSize(new Dimension(panelWidth,panelHeight));

	reportButton.setIcon(passStatusIcon);
	reportButton.setToolTipText(LocalizedStrings.localize("show_backup_report"));
	reportButton.addMouseListener(new ReportButtonHoverListener(this));
	reportButton.addMouseMotionListener( new ReportButtonMoveListener(this));
	// The wait cursor brackets the report call so the user sees activity while it runs.
	reportButton.setHandler(new Action() { public void actionPerformed() {
	    WaitCursor.showWaitCursor();
	    LocalBackupMain.showLatestBackupReport();
	    WaitCursor.hideWaitCursor();
	}});
	
	scheduleButton.setIcon(clockIcon);
	scheduleButton.setToolTipText(LocalizedStrings.localize("schedule_settings"));
	scheduleButton.addMouseListener(new BackupMouseEnterForwarder(this));
	scheduleButton.addMouseMotionListener( new ScheduleHoverMouseMoveForwarder(this));
	scheduleButton.setHandler(new Action() { public void actionPerformed() {
	    ControlCenterFrame.getInstance().showAdvancedOptions();
	}});

	filesLabel.setHorizontalAlignment(JLabel.CENTER);
	filesLabel.setVerticalAlignment(JLabel.CENTER);
	filesLabel.setVerticalTextPosition(JLabel.BOTTOM);
	filesLabel.setHorizontalTextPosition(JLabel.CENTER);
	filesLabel.setFont(new Font(Messages.getMessage("default_font_name"), Font.BOLD, 14));
	filesLabel.setText(LocalizedStrings.localize("files"));

	filesButton.setIcon(computerIcon);
	filesButton.setToolTipText(LocalizedStrings.localize("click_to_select_files_to_back_up"));
	filesButton.addMouseListener(new FilesButtonHoverListener(this));
	filesButton.addMouseMotionListener( new FilesHoverMouseMoveForwarder(this));
	filesButton.setHandler(new Action() { public void actionPerformed() {
	    LocalBackupMain.getMainWindow().showRecordsPanel();
	}});

	storageLabel.setHorizontalAlignment(JLabel.RIGHT);
	storageLabel.setVerticalAlignment(JLabel.CENTER);
	storageLabel.setVerticalTextPosition(JLabel.BOTTOM);
	storageLabel.setHorizontalTextPosition(JLabel.RIGHT);
	storageLabel.setFont(new Font(Messages.getMessage("default_font_name"), Font.BOLD, 14));
	storageLabel.setText(LocalizedStrings.localize("local_storage"));

	// storageButton gets no setIcon here; it is handed to storagePanel, whose refreshIcon is
	// called from updateStorageLabel.
	storagePanel.setLabel(storageButton);
	storageButton.setToolTipText(LocalizedStrings.localize("local_storage_settings"));
	storageButton.addMouseListener(new StorageButtonHoverListener(this));
	storageButton.addMouseMotionListener( new StorageButtonMoveListener(this));
	storageButton.setHandler(new Action() { public void actionPerformed() {
	    LocalBackupMain.getMainWindow().showGeneralOptions();
	}});


	backupNowButton.setIcon(backupButtonIcon);
	backupNowButton.setSelectedIcon(backupButtonHighlightIcon);
	backupNowButton.setHoverIcon(backupButtonPressedIcon);
	backupNowButton.setHandler(new Action() { public void actionPerformed() {
	    WaitCursor.showWaitCursor();
	    LocalBackupMain.runBackupCheck(true);
	    WaitCursor.hideWaitCursor();
	}});

	backupNowLabel.setFont(new Font(Messages.getMessage("default_font_name"), Font.BOLD, 14));
	backupNowLabel.setHorizontalAlignment(JLabel.CENTER);
	backupNowLabel.setVerticalAlignment(JLabel.CENTER);
	backupNowLabel.setHorizontalTextPosition(JLabel.CENTER);
	backupNowLabel.setText(LocalizedStrings.localize("back_up_now"));

	// JLayeredPane has no layout manager by default, so every child needs explicit bounds; each
	// button sits inside its panel, e.g. reportButton at (25,70) lies within reportPanel's
	// rectangle of x 5 to 325 and y 55 to 165.
	reportButton.setBounds(25, 70, 40, 45);
	reportPanel.setBounds(5,55,320,110);
	scheduleButton.setBounds(355, 70, 40, 45);
	schedulePanel.setBounds(335, 55, 320, 120);
	
	filesLabel.setBounds(10,290,128,20);
	filesButton.setBounds(19, 196, 100, 100);
	filesPanel.setBounds(5, 180, 300, 150);

	storageLabel.setBounds(510,290,128,20);
	storageButton.setBounds(539, 190, 100, 100);
	storagePanel.setBounds(355, 180, 300, 150);

	// Both are centred on x 330, half of the 660-pixel width: 298 + 64/2 = 330 and 266 + 128/2 =
	// 330.
	backupNowButton.setBounds(298, 220, 64, 64);
	backupNowLabel.setBounds(266,290,128,16);

	// Higher layers paint above lower ones: buttons and labels (7 to 15) draw over their panels (2
	// to 6), and the panels draw over the backup-now label and button (0 and 1) where they
	// overlap, e.g. filesPanel, ending at x 305, covers x 298 to 305 of the button.
	add(backupNowLabel, new Integer(0));
	add(backupNowButton, new Integer(1));
	add(reportPanel, new Integer(2));	
	add(schedulePanel, new Integer(3));	
	add(filesPanel, new Integer(5));	
	add(storagePanel, new Integer(6));	
	add(reportButton, new Integer(7));	
	add(scheduleButton, new Integer(9));	
	add(filesLabel, new Integer(12));
	add(filesButton, new Integer(13));	
	add(storageLabel, new Integer(14));
	add(storageButton, new Integer(15));			
	
	reportPanel.setDecorated(true);
	schedulePanel.setDecorated(true);
	filesPanel.setHighlightEnabled(false);
	storagePanel.setHighlightEnabled(false);

	//================================================================
	// populate the panel from non-visual information
	//================================================================
	updateBackupReport();
	// With updateBackupReport just above, these calls fill every area from the history log and
	// stored settings, so the panel shows saved state before any scan event arrives; each can also
	// be called later to refresh its own area alone.
	updateSchedule();
	updateFileCount();
	updateStorageLabel();


    }

    //================================================================
    // Scan Listener
    //================================================================
    @Override
    public void onProgress(int count, long bytes) {
	// Progress is shown only while the panel is visible; events while hidden are dropped, and the
	// final figure still arrives through onCompleted or onCancelled, which do not check
	// visibility.
	if(isVisible()) {
	    // The label change is queued with invokeLater so it runs on the event dispatch thread,
	    // with count captured by the Runnable.
	    SwingUtilities.invokeLater(
		    new Runnable() {
			public void run() {
			    String message=null;
			    // Only a count of exactly 1 takes the singular suffix; 0 and anything above 1 go
			    // through formatNumber with the plural suffix.
			    if(count==1) {
				message = count+LocalizedStrings.localize("_file");
			    } else {
				message = FileUtil.formatNumber(count)+LocalizedStrings.localize("_files");
			    }

			    filesLabel.setText(message);
			}
		    }
	    );


	}
    }

    @Override
    public void onCompleted() {
	// Rather than keeping the last progress count, completion re-reads the stored total through
	// updateFileCount on the event thread.
	SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    updateFileCount();
		}
	    });
    }

    @Override
    public void onCancelled() {
	// Cancellation also restores the stored total, replacing any partial count shown during the
	// scan.
	SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    updateFileCount();
		}
	    });
    }


    //================================================================
    // Update the components 
    //================================================================
    /**
     * update the labels from latest backupLog information
     */
   public void updateBackupReport() {
	// The entry of type 1 nearest the end of the array decides the icon, tooltip and report
	// message; entries of any other type are passed over.
	BackupLogStore historyLog = LocalBackupMain.getHistoryLog();
	boolean setStatus = false;
	BackupLogEntry[] entries = historyLog.getEntries();
	String tip = null;
	if (entries != null && entries.length > 0) {
	    // go backwards to find the last backup entry
	    for (int i = entries.length-1; i >= 0; i--) {
		// Scanning from the end means the last matching entry wins; the break after the switch
		// stops at the first one found.
		if (entries[i].getType() == 1) {
		    // set the status info from this entry
		    int outcome = entries[i].getOutcome();
		    // Outcomes 3, 7 and 9 share the error icon, and 5, 1 and 4 share the cancel icon; the
		    // dated messages append the entry's end time and a localized full stop, while 1, 4, 8
		    // and unknown values carry no date.
		    switch (outcome) {
			case 2:
			    reportButton.setIcon(passStatusBigIcon);
			    reportButton.setToolTipText(LocalizedStrings.localize("backup_completed_successfully_on")
				    + Clock.formatDate(entries[i].getEndTime()) + LocalizedStrings.localize("."));
			    tip = LocalizedStrings.localize("backup_completed_successfully_on")
				    + Clock.formatDate(entries[i].getEndTime()) + LocalizedStrings.localize(".");
			    break;
			case 6:
			    reportButton.setIcon(skippedStatusBigIcon);
			    reportButton.setToolTipText(LocalizedStrings.localize("backup_completed_with_files_skipped_on")
				    + Clock.formatDate(entries[i].getEndTime()) + LocalizedStrings.localize("."));
			    tip = LocalizedStrings.localize("backup_completed_with_files_skipped_on")
				    + Clock.formatDate(entries[i].getEndTime()) + LocalizedStrings.localize(".");
			    break;
			case 3:
			    reportButton.setIcon(errorStatusBigIcon);
			    reportButton.setToolTipText(LocalizedStrings.localize("backup_failed_on")
				    + Clock.formatDate(entries[i].getEndTime()) + LocalizedStrings.localize("."));
			    tip = LocalizedStrings.localize("backup_failed_on")
				    + Clock.formatDate(entries[i].getEndTime()) + LocalizedStrings.localize(".");
			    break;
			case 5:
			    reportButton.setIcon(cancelStatusBigIcon);
			    reportButton.setToolTipText(LocalizedStrings.localize("backup_was_canceled_on")
				    + Clock.formatDate(entries[i].getEndTime()) + LocalizedStrings.localize("."));
			    tip = LocalizedStrings.localize("backup_was_canceled_on")
				    + Clock.formatDate(entries[i].getEndTime()) + LocalizedStrings.localize(".");
			    break;
			case 7:
			    reportButton.setIcon(errorStatusBigIcon);
			    reportButton.setToolTipText(LocalizedStrings.localize("backup_completed_with_errors_on")
				    + Clock.formatDate(entries[i].getEndTime()) + LocalizedStrings.localize("."));
			    tip = LocalizedStrings.localize("backup_completed_with_errors_on")
				    + Clock.formatDate(entries[i].getEndTime()) + LocalizedStrings.localize(".");
			    break;
			// Outcome 1 is changed to 4 on the entry itself and saved with updateEntry, so the
			// next call takes the case 4 branch; both show the same icon and message.
			case 1:
			    entries[i].setOutcome(4);
			    historyLog.updateEntry(entries[i]);     // store the stopped outcome in the history log
			    reportButton.setIcon(cancelStatusBigIcon);
			    reportButton.setToolTipText(LocalizedStrings.localize("backup_was_stopped"));
			    tip = LocalizedStrings.localize("backup_was_stopped");
			    break;
			case 4:
			    reportButton.setIcon(cancelStatusBigIcon);
			    reportButton.setToolTipText(LocalizedStrings.localize("backup_was_stopped"));
			    tip = LocalizedStrings.localize("backup_was_stopped");
			    break;
			case 9:
			    reportButton.setIcon(errorStatusBigIcon);
			    reportButton.setToolTipText(LocalizedStrings.localize("backup_storage_was_not_connected_on")
				    + Clock.formatDate(entries[i].getEndTime()) + LocalizedStrings.localize("."));
			    tip = LocalizedStrings.localize("backup_storage_was_not_connected_on")
				    + Clock.formatDate(entries[i].getEndTime()) + LocalizedStrings.localize(".");
			    break;
			case 8:
			    reportButton.setIcon(disabledStatusBigIcon);
			    reportButton.setToolTipText(LocalizedStrings.localize("backup_was_not_enabled"));
			    tip = LocalizedStrings.localize("backup_was_not_enabled");
			    break;
			default:
			    reportButton.setIcon(unknownStatusBigIcon);
			    reportButton.setToolTipText(LocalizedStrings.localize("no_backup_history_information"));
			    tip = LocalizedStrings.localize("no_backup_history_information");
			    break;
		    }
		    // Only a matched entry makes the report panel's button visible; the fallback below
		    // hides it.
		    setStatus = true;
		    reportPanel.setMessage(tip);
		    reportPanel.setButtonVisible(true);
		    break;
		}
	    }
	}
	// Reached when the log returns null, has no entries, or holds no type 1 entry; e.g. a log
	// holding only other types shows the unknown icon and the no-history message.
	if(setStatus==false) {
		reportPanel.setMessage(LocalizedStrings.localize("no_backup_history_information"));
		reportButton.setToolTipText(LocalizedStrings.localize("no_backup_history_information"));
		reportButton.setIcon(unknownStatusBigIcon);
		reportPanel.setButtonVisible(false);
	}
    }

    public void updateSchedule() {
	schedulePanel.init();
    }

   /**
    * filesPanel.init runs first; the label is then rebuilt from the stored total, independent of
    * any scan in progress.
    */
   public void updateFileCount() {
	filesPanel.init();

	 // get file count info
	int count = 0;
	// Only NumberFormatException is caught; then count stays 0, so the label shows zero with the
	// plural suffix.
	try {
	    count = LocalBackupMain.getIntValue("backup.list.number_of_files");
	} catch(NumberFormatException e) {}

	String message = null;
	if(count==1) {
		message = count+LocalizedStrings.localize("_file");
	} else {
		message = FileUtil.formatNumber(count)+LocalizedStrings.localize("_files");
	}

	filesLabel.setText(message);
    }

    public void updateStorageLabel() {
	storagePanel.refreshIcon();
	storagePanel.init();

	// If the chooser lookup throws or returns null or an empty name, the raw path is shown
	// instead; e.g. an empty name leaves label and tooltip set to the destination string itself.
	// With no destination setting, the generic local storage text is used.
	String dir = LocalBackupMain.getStringValue("backup.destination" );
	if (dir != null) {
	    File dirFile = new File(dir);
	    String resp = null;
	    try {
		resp = AppContext.getFileChooser().getName(dirFile);
	    } catch(Exception e) {
		// fall back to the plain path below
	    }
	    if(resp==null || resp.length()==0) {
		resp = dir;
	    }

	    storageLabel.setText(resp);
	    storageLabel.setToolTipText(resp);
	} else {
	    storageLabel.setText(LocalizedStrings.localize("local_storage"));
	    storageLabel.setToolTipText(LocalizedStrings.localize("local_storage"));
	}
    }

    /**
     * Entering and moving over a button both call highlight on the matching panel, so it is
     * reapplied on every motion event; the schedule, files and storage pairs follow the same
     * pattern.
     */
    public void onReportHover(MouseEvent evt) {
	reportPanel.highlight();
    }

    public void onReportMove(MouseEvent evt) {
	reportPanel.highlight();
    }

    public void onScheduleHover(MouseEvent evt) {
	schedulePanel.highlight();
    }

    public void onScheduleMove(MouseEvent evt) {
	schedulePanel.highlight();
    }

    public void onFilesHover(MouseEvent evt) {
	filesPanel.highlight();
    }

    public void onFilesMove(MouseEvent evt) {
	filesPanel.highlight();
    }

    public void onStorageHover(MouseEvent evt) {
	storagePanel.highlight();
    }

    public void onStorageMove(MouseEvent evt) {
	storagePanel.highlight();
    }
}
