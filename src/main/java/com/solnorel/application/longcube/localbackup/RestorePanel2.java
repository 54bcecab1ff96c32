/*
 * Shows the progress of a restore job in a Swing panel, and lets the user stop it, send it to the
 * background or tune its speed. The constructors that take a file list or a status manager build
 * the layout and then start a RestoreTask on its own low-priority thread, with this panel
 * registered as its observer. The plain constructor only builds the layout. Task notifications
 * arrive in update(), which copies byte and file counts into fields and widgets on the event
 * dispatch thread. A one-second Swing timer calls updateProgress() to turn those same fields into
 * elapsed and remaining time. Stopping goes through confirmStop and requestStop, and the
 * stopPending flag lets the final branch of update() return to the restore panel once the task
 * reports that it has ended.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;

import com.solnorel.application.longcube.localbackup.restore.RestoreState;
import com.solnorel.application.longcube.localbackup.restore.RestoreTask;
import com.solnorel.ui.Action;
import com.solnorel.ui.LinkLabel;
import com.solnorel.ui.PathLabel;
import com.solnorel.ui.RotatingImagePanel;
import com.solnorel.ui.WaitCursor;
import com.solnorel.util.FileUtil;

/**
 * Collapsible requires collapse, expand, refresh and getPanel. Observer requires update, through
 * which a RestoreTask delivers RestoreState snapshots and log strings.
 */
public class RestorePanel2 extends JPanel implements Collapsible, Observer {
   /**
    * Used only after a stop, to re-enable the frame's tabs and switch back to the restore panel.
    */
   ControlCenterFrame frame = null;
   /**
    * Set only by the constructor that takes a BackupStatusManager; startRestore uses it when
    * backupItems is null.
    */
   private BackupStatusManager restoreSource = null;
   /**
    * Set only by the constructor that takes a file list; when it is non-null, startRestore builds
    * the task from it in preference to restoreSource.
    */
   LocalBackupDatabase.FileRecord[] backupItems = null;
   /**
    * Created by startRestore or adopted in collapse, and set back to null when the task reports a
    * final status. While it is null, confirmStop shows no dialog and startRestore may create a new
    * task.
    */
   RestoreTask restoreTask = null;
   /**
    * Built lazily by getPanel; the final branch of update() writes its end message here.
    */
   MessagePanel progressPanel = null;
   JPanel mainPanel = new JPanel();
   Border contentBorder = BorderFactory.createEmptyBorder(10, 10, 0, 10);
   BorderLayout mainLayout = new BorderLayout();
   JPanel centerPanel = new JPanel();
   JPanel southPanel = new JPanel();
   BorderLayout centerLayout = new BorderLayout();
   BorderLayout southLayout = new BorderLayout();
   JPanel buttonPanel = new JPanel();
   Border noBorder = BorderFactory.createEmptyBorder(0, 0, 0, 0);
   JButton stopButton = new JButton();
   JButton backgroundButton = new JButton();
   LinkLabel viewFileListButton = new LinkLabel();
   JPanel timePanel = new JPanel();
   BorderLayout timeLayout = new BorderLayout();
   JPanel timeLabelsPanel = new JPanel();
   FlowLayout timeLabelsLayout = new FlowLayout();
   JLabel elapsedLabel = new JLabel();
   JLabel remainingLabel = new JLabel();
   JPanel progressContainer = new JPanel();
   BorderLayout progressContainerLayout = new BorderLayout();
   Border progressBorder = BorderFactory.createEmptyBorder(0, 0, 0, 0);
   JPanel spinnerPanel = new JPanel();
   JPanel progressBarPanel = new JPanel();
   BorderLayout spinnerLayout = new BorderLayout();
   RotatingImagePanel spinner = new RotatingImagePanel();
   BorderLayout progressBarLayout = new BorderLayout();
   JProgressBar progressBar = new JProgressBar();
   PathLabel fileNameLabel = new PathLabel();
   Border etchedBorder = BorderFactory.createEtchedBorder(Color.white, new Color(148, 145, 140));
   JPanel fileRowPanel = new JPanel();
   BorderLayout fileRowLayout = new BorderLayout();
   JLabel fileCaption = new JLabel();
   JLabel percentLabel = new JLabel();
   Border lightBorder = BorderFactory.createEtchedBorder(Color.white, new Color(148, 145, 140));
   Border statusBorder;
   Border detailBorder;
   JLabel currentStatusLabel;
   BorderLayout contentLayout;
   JPanel speedPanel;
   FlowLayout speedLayout;
   GridLayout buttonGridLayout;
   Border emptyBorder;
   JPanel detailsOuterPanel;
   BorderLayout detailsLayout;
   JPanel labelColumn;
   JPanel valueColumn;
   GridLayout labelGridLayout;
   GridLayout valueGridLayout;
   JLabel filesCountLabel;
   JLabel restoredSizeLabel;
   JLabel restoredCountLabel;
   JLabel sizeLabel;
   JLabel fileCountValue;
   JLabel totalSizeValue;
   JLabel restoredCountValue;
   JLabel restoredSizeValue;
   Border detailsInnerBorder;
   JLabel fastComputerLabel;
   JSlider speedSlider;
   JLabel fastRestoreLabel;
   LinkLabel hideDetailsButton;
   JPanel hideButtonPanel;
   FlowLayout hideButtonLayout;
   JPanel statsPanel;
   JScrollPane logScroll;
   BorderLayout scrollLayout;
   Border statsBorder;
   BorderLayout statsPanelLayout;
   JPanel logPanel;
   BorderLayout logLayout;
   JTextArea logArea;
   Border logScrollBorder;
   /**
    * Toggled by the hide/show link. True makes the log panel visible; false, the start state,
    * hides it.
    */
   boolean detailsHidden;
   /**
    * Fires updateProgress every second once startRestore runs, and is stopped when the task
    * reports a final status.
    */
   Timer elapsedTimer;
   long refreshInterval;
   long startTime;
   /**
    * Number of valid entries in speedSamples, from 0 up to its length of 60. It is reset to 0 for
    * a new restore or after a long stall.
    */
   int sampleCount;
   /**
    * Slot the next sample is written to; it wraps to 0 at the end of speedSamples.
    */
   int sampleIndex;
   /**
    * Ring buffer of processed-byte totals, one taken every samplePeriod timer ticks, from which
    * the restore rate is derived.
    */
   long[] speedSamples;
   /**
    * Timer ticks since the restore started; a sample is due when this is a multiple of
    * samplePeriod.
    */
   long tickCount;
   /**
    * Ticks between samples. With 20 ticks and a full buffer of 60 samples, the rate is averaged
    * over 1200 ticks.
    */
   int samplePeriod;
   /**
    * Byte counts copied from the latest RestoreState in update(). Both update() and
    * updateProgress() run on the event dispatch thread, so these fields are read and written there
    * without locking.
    */
   long totalBytes;
   long restoredBytes;
   long fileBytesCopied;
   /**
    * The restoredBytes value recorded at the last sample. updateProgress compares it with the
    * processed total to skip unchanged samples, and with restoredBytes to count stalled ticks.
    */
   long lastRestoredBytes;
   /**
    * Estimated processed bytes per timer tick, averaged over the buffered samples. It is first
    * computed when the second sample is taken.
    */
   long bytesPerSample;
   /**
    * Consecutive ticks in which restoredBytes still equals lastRestoredBytes; at 120 the rate
    * history is discarded.
    */
   int stallTicks;
   /**
    * Set when the user confirms a stop while the task is still running, so the final branch of
    * update() returns to the restore panel once the task ends.
    */
   boolean stopPending;

   /**
    * Builds the layout without creating a task. The panel shows progress only after collapse()
    * adopts the task held by LocalBackupMain.
    */
   public RestorePanel2(ControlCenterFrame frame) {
      this.statusBorder = BorderFactory
            .createCompoundBorder(BorderFactory.createEtchedBorder(Color.white, new Color(148, 145, 140)), BorderFactory.createEmptyBorder(5, 5, 5, 5));
      this.detailBorder = BorderFactory
            .createCompoundBorder(BorderFactory.createEtchedBorder(Color.white, new Color(148, 145, 140)), BorderFactory.createEmptyBorder(5, 5, 5, 5));
      this.currentStatusLabel = new JLabel();
      this.contentLayout = new BorderLayout();
      this.speedPanel = new JPanel();
      this.speedLayout = new FlowLayout();
      this.buttonGridLayout = new GridLayout();
      this.emptyBorder = BorderFactory.createEmptyBorder(0, 0, 0, 0);
      this.detailsOuterPanel = new JPanel();
      this.detailsLayout = new BorderLayout();
      this.labelColumn = new JPanel();
      this.valueColumn = new JPanel();
      this.labelGridLayout = new GridLayout();
      this.valueGridLayout = new GridLayout();
      this.filesCountLabel = new JLabel();
      this.restoredSizeLabel = new JLabel();
      this.restoredCountLabel = new JLabel();
      this.sizeLabel = new JLabel();
      this.fileCountValue = new JLabel();
      this.totalSizeValue = new JLabel();
      this.restoredCountValue = new JLabel();
      this.restoredSizeValue = new JLabel();
      this.detailsInnerBorder = BorderFactory.createEmptyBorder(0, 0, 0, 0);
      this.fastComputerLabel = new JLabel();
      // Horizontal slider from 0 to 4, starting at 2, the same range loadSpeedSetting accepts from
      // the stored setting.
      this.speedSlider = new JSlider(0, 0, 4, 2);
      this.fastRestoreLabel = new JLabel();
      this.hideDetailsButton = new LinkLabel();
      this.hideButtonPanel = new JPanel();
      this.hideButtonLayout = new FlowLayout();
      this.statsPanel = new JPanel();
      this.logScroll = new JScrollPane();
      this.scrollLayout = new BorderLayout();
      this.statsBorder = BorderFactory.createEmptyBorder(0, 0, 0, 0);
      this.statsPanelLayout = new BorderLayout();
      this.logPanel = new JPanel();
      this.logLayout = new BorderLayout();
      this.logArea = new JTextArea();
      this.logScrollBorder = BorderFactory.createLineBorder(new Color(238, 238, 238), 1);
      this.detailsHidden = false;
      this.elapsedTimer = null;
      this.refreshInterval = 1000L;
      this.startTime = 0L;
      this.sampleCount = 0;
      this.sampleIndex = 0;
      this.speedSamples = new long[60];
      this.tickCount = 0L;
      this.samplePeriod = 20;
      this.totalBytes = 0L;
      this.restoredBytes = 0L;
      this.fileBytesCopied = 0L;
      this.lastRestoredBytes = 0L;
      this.bytesPerSample = 0L;
      this.stallTicks = 0;
      this.stopPending = false;
      this.frame = frame;

      // A failure while building the layout is printed, and construction carries on.
      try {
         this.buildUi();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Shows the restore of the given file records and starts it immediately.
    */
   public RestorePanel2(ControlCenterFrame frame, LocalBackupDatabase.FileRecord[] backupSet) {
      this.statusBorder = BorderFactory
            .createCompoundBorder(BorderFactory.createEtchedBorder(Color.white, new Color(148, 145, 140)), BorderFactory.createEmptyBorder(5, 5, 5, 5));
      this.detailBorder = BorderFactory
            .createCompoundBorder(BorderFactory.createEtchedBorder(Color.white, new Color(148, 145, 140)), BorderFactory.createEmptyBorder(5, 5, 5, 5));
      this.currentStatusLabel = new JLabel();
      this.contentLayout = new BorderLayout();
      this.speedPanel = new JPanel();
      this.speedLayout = new FlowLayout();
      this.buttonGridLayout = new GridLayout();
      this.emptyBorder = BorderFactory.createEmptyBorder(0, 0, 0, 0);
      this.detailsOuterPanel = new JPanel();
      this.detailsLayout = new BorderLayout();
      this.labelColumn = new JPanel();
      this.valueColumn = new JPanel();
      this.labelGridLayout = new GridLayout();
      this.valueGridLayout = new GridLayout();
      this.filesCountLabel = new JLabel();
      this.restoredSizeLabel = new JLabel();
      this.restoredCountLabel = new JLabel();
      this.sizeLabel = new JLabel();
      this.fileCountValue = new JLabel();
      this.totalSizeValue = new JLabel();
      this.restoredCountValue = new JLabel();
      this.restoredSizeValue = new JLabel();
      this.detailsInnerBorder = BorderFactory.createEmptyBorder(0, 0, 0, 0);
      this.fastComputerLabel = new JLabel();
      this.speedSlider = new JSlider(0, 0, 4, 2);
      this.fastRestoreLabel = new JLabel();
      this.hideDetailsButton = new LinkLabel();
      this.hideButtonPanel = new JPanel();
      this.hideButtonLayout = new FlowLayout();
      this.statsPanel = new JPanel();
      this.logScroll = new JScrollPane();
      this.scrollLayout = new BorderLayout();
      this.statsBorder = BorderFactory.createEmptyBorder(0, 0, 0, 0);
      this.statsPanelLayout = new BorderLayout();
      this.logPanel = new JPanel();
      this.logLayout = new BorderLayout();
      this.logArea = new JTextArea();
      this.logScrollBorder = BorderFactory.createLineBorder(new Color(238, 238, 238), 1);
      this.detailsHidden = false;
      this.elapsedTimer = null;
      this.refreshInterval = 1000L;
      this.startTime = 0L;
      this.sampleCount = 0;
      this.sampleIndex = 0;
      this.speedSamples = new long[60];
      this.tickCount = 0L;
      this.samplePeriod = 20;
      this.totalBytes = 0L;
      this.restoredBytes = 0L;
      this.fileBytesCopied = 0L;
      this.lastRestoredBytes = 0L;
      this.bytesPerSample = 0L;
      this.stallTicks = 0;
      this.stopPending = false;
      this.frame = frame;
      this.backupItems = backupSet;

      // A layout failure is printed, and the restore below is still started.
      try {
         this.buildUi();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      // Called after buildUi, so the spinner already has its icons when startRestore starts it and
      // the slider holds the stored index.
      this.startRestore();
   }

   /**
    * Shows a restore whose files come from the given status manager and starts it immediately.
    */
   public RestorePanel2(ControlCenterFrame frame, BackupStatusManager statusManager) {
      this.statusBorder = BorderFactory
            .createCompoundBorder(BorderFactory.createEtchedBorder(Color.white, new Color(148, 145, 140)), BorderFactory.createEmptyBorder(5, 5, 5, 5));
      this.detailBorder = BorderFactory
            .createCompoundBorder(BorderFactory.createEtchedBorder(Color.white, new Color(148, 145, 140)), BorderFactory.createEmptyBorder(5, 5, 5, 5));
      this.currentStatusLabel = new JLabel();
      this.contentLayout = new BorderLayout();
      this.speedPanel = new JPanel();
      this.speedLayout = new FlowLayout();
      this.buttonGridLayout = new GridLayout();
      this.emptyBorder = BorderFactory.createEmptyBorder(0, 0, 0, 0);
      this.detailsOuterPanel = new JPanel();
      this.detailsLayout = new BorderLayout();
      this.labelColumn = new JPanel();
      this.valueColumn = new JPanel();
      this.labelGridLayout = new GridLayout();
      this.valueGridLayout = new GridLayout();
      this.filesCountLabel = new JLabel();
      this.restoredSizeLabel = new JLabel();
      this.restoredCountLabel = new JLabel();
      this.sizeLabel = new JLabel();
      this.fileCountValue = new JLabel();
      this.totalSizeValue = new JLabel();
      this.restoredCountValue = new JLabel();
      this.restoredSizeValue = new JLabel();
      this.detailsInnerBorder = BorderFactory.createEmptyBorder(0, 0, 0, 0);
      this.fastComputerLabel = new JLabel();
      this.speedSlider = new JSlider(0, 0, 4, 2);
      this.fastRestoreLabel = new JLabel();
      this.hideDetailsButton = new LinkLabel();
      this.hideButtonPanel = new JPanel();
      this.hideButtonLayout = new FlowLayout();
      this.statsPanel = new JPanel();
      this.logScroll = new JScrollPane();
      this.scrollLayout = new BorderLayout();
      this.statsBorder = BorderFactory.createEmptyBorder(0, 0, 0, 0);
      this.statsPanelLayout = new BorderLayout();
      this.logPanel = new JPanel();
      this.logLayout = new BorderLayout();
      this.logArea = new JTextArea();
      this.logScrollBorder = BorderFactory.createLineBorder(new Color(238, 238, 238), 1);
      this.detailsHidden = false;
      this.elapsedTimer = null;
      this.refreshInterval = 1000L;
      this.startTime = 0L;
      this.sampleCount = 0;
      this.sampleIndex = 0;
      this.speedSamples = new long[60];
      this.tickCount = 0L;
      this.samplePeriod = 20;
      this.totalBytes = 0L;
      this.restoredBytes = 0L;
      this.fileBytesCopied = 0L;
      this.lastRestoredBytes = 0L;
      this.bytesPerSample = 0L;
      this.stallTicks = 0;
      this.stopPending = false;
      this.frame = frame;
      this.restoreSource = statusManager;

      try {
         this.buildUi();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      this.startRestore();
   }

   /**
    * Creates the whole component tree: time labels on top, the spinner on the left, the progress
    * bar with file name and percent, a details area with counts and a log, and the speed slider
    * and three buttons at the bottom. It ends by loading the stored speed index and applying the
    * details visibility.
    */
   private void buildUi() throws Exception {
      this.setLayout(new BorderLayout());
      this.setOpaque(false);
      this.add(this.mainPanel, "Center");
      this.mainLayout.setVgap(10);
      this.mainLayout.setHgap(10);
      this.mainPanel.setLayout(this.mainLayout);
      this.centerPanel.setLayout(this.centerLayout);
      this.southPanel.setLayout(this.southLayout);
      this.buttonPanel.setLayout(this.buttonGridLayout);
      this.buttonPanel.setBorder(this.noBorder);
      this.viewFileListButton.setText(LocalizedStrings.localize("View_file_list"));
      this.viewFileListButton.setToolTipText(LocalizedStrings.localize("select_deselect_my_documents_desktop_and_internet_explorer_favorites"));
      // Opens the file at LocalBackupMain.restoreFilePath in the system's default editor through
      // java.awt.Desktop.
      this.viewFileListButton.setHandler(new Action() {
         @Override
         public void actionPerformed() {
            File listFile = new File(LocalBackupMain.restoreFilePath);
            // Does nothing when the file is absent or the desktop API is unavailable. An
            // IOException from launching the editor is logged, not shown to the user.
            if (listFile.exists() && Desktop.isDesktopSupported()) {
               try {
                  Desktop.getDesktop().edit(listFile);
               } catch (IOException ex) {
                  Logger.getLogger(RestorePanel2.class.getName()).log(Level.SEVERE, null, ex);
               }

            }
         }
      });
      this.backgroundButton.setEnabled(true);
      this.backgroundButton.setText(LocalizedStrings.localize("background"));
      this.backgroundButton.setToolTipText(LocalizedStrings.localize("Run_restore_in_background"));
      // Clicks go through the small forwarding listener classes to onBackgroundClicked and
      // onStopClicked below.
      this.backgroundButton.addActionListener(new BackgroundActionListener(this));
      this.stopButton.setText(LocalizedStrings.localize("stop"));
      this.stopButton.addActionListener(new StopActionListener(this));
      this.progressContainer.setLayout(this.progressContainerLayout);
      this.centerPanel.setOpaque(false);
      this.centerPanel.setBorder(this.progressBorder);
      this.spinnerPanel.setLayout(this.spinnerLayout);
      this.spinner.setMaximumSize(new Dimension(32, 32));
      this.spinner.setMinimumSize(new Dimension(32, 32));
      this.spinner.setPreferredSize(new Dimension(32, 32));
      this.spinner.setIcon(new ImageIcon(RestorePanel2.class.getResource("img/wait_circle_g.png")));
      this.spinner.setStaticIcon(new ImageIcon(RestorePanel2.class.getResource("img/wait_circle_init_g.png")));
      this.progressContainerLayout.setHgap(10);
      this.progressContainerLayout.setVgap(10);
      this.centerLayout.setHgap(10);
      this.centerLayout.setVgap(10);
      this.progressBarPanel.setLayout(this.progressBarLayout);
      this.fileCaption.setText(" ");
      this.fileNameLabel.setText(" ");
      this.progressBarLayout.setHgap(10);
      this.progressBarLayout.setVgap(10);
      this.spinnerPanel.setMinimumSize(new Dimension(32, 32));
      this.spinnerPanel.setOpaque(false);
      this.spinnerPanel.setPreferredSize(new Dimension(32, 32));
      this.fileRowPanel.setLayout(this.fileRowLayout);
      this.percentLabel.setText("0%");
      this.progressBarPanel.setBorder(this.emptyBorder);
      this.progressBarPanel.setOpaque(false);
      this.progressBar.setMinimumSize(new Dimension(400, 16));
      this.progressBar.setPreferredSize(new Dimension(400, 16));
      this.currentStatusLabel.setText(" ");
      this.fileRowLayout.setHgap(5);
      this.fileRowLayout.setVgap(5);
      this.speedPanel.setLayout(this.speedLayout);
      // Alignment 0 is FlowLayout.LEFT, so the slider and its two captions sit at the left edge.
      this.speedLayout.setAlignment(0);
      this.buttonGridLayout.setHgap(10);
      this.timeLayout.setHgap(5);
      this.timeLayout.setVgap(5);
      this.timePanel.setOpaque(false);
      this.timePanel.setLayout(this.timeLayout);
      // Alignment 2 is FlowLayout.RIGHT, which keeps elapsed and remaining time right-aligned with
      // 20 pixels between them.
      this.timeLabelsLayout.setAlignment(2);
      this.timeLabelsLayout.setHgap(20);
      this.timeLabelsLayout.setVgap(0);
      this.timeLabelsPanel.setOpaque(false);
      this.timeLabelsPanel.setLayout(this.timeLabelsLayout);
      this.timePanel.add(this.timeLabelsPanel, "East");
      this.timeLabelsPanel.add(this.elapsedLabel);
      this.timeLabelsPanel.add(this.remainingLabel);
      this.elapsedLabel.setText(LocalizedStrings.localize("elapsed_time_0_seconds"));
      this.remainingLabel.setText(LocalizedStrings.localize("Remaining_time_colon_Unknown"));
      this.speedPanel.setOpaque(false);
      this.progressContainer.setOpaque(false);
      this.detailsOuterPanel.setLayout(this.detailsLayout);
      this.detailsOuterPanel.setBorder(this.detailsInnerBorder);
      this.detailsOuterPanel.setOpaque(false);
      this.statsPanel.setOpaque(false);
      this.statsPanelLayout.setHgap(10);
      this.statsPanelLayout.setVgap(10);
      this.statsPanel.setLayout(this.statsPanelLayout);
      this.statsPanel.setBorder(this.statsBorder);
      this.fileRowPanel.setOpaque(false);
      this.labelColumn.setLayout(this.labelGridLayout);
      this.valueColumn.setLayout(this.valueGridLayout);
      this.valueColumn.setOpaque(false);
      this.labelColumn.setOpaque(false);
      this.filesCountLabel.setText(LocalizedStrings.localize("Number_of_files_colon_"));
      this.sizeLabel.setText(LocalizedStrings.localize("size_colon"));
      this.restoredSizeLabel.setText(LocalizedStrings.localize("Size_of_files_restored_colon_"));
      this.restoredCountLabel.setText(LocalizedStrings.localize("Number_of_files_restored_colon_"));
      this.labelGridLayout.setHgap(5);
      // Both columns are four-row grids, so the nth caption lines up with the nth component added
      // to valueColumn.
      this.labelGridLayout.setRows(4);
      this.labelGridLayout.setVgap(5);
      this.valueGridLayout.setHgap(5);
      this.valueGridLayout.setRows(4);
      this.valueGridLayout.setVgap(5);
      this.fileCountValue.setText("0");
      this.totalSizeValue.setText(LocalizedStrings.localize("0_bytes"));
      this.restoredCountValue.setText("0");
      this.restoredSizeValue.setText(LocalizedStrings.localize("0_bytes"));
      this.detailsLayout.setHgap(5);
      this.detailsLayout.setVgap(5);
      this.fastComputerLabel.setText(LocalizedStrings.localize("fast_computer"));
      this.speedSlider.setOpaque(false);
      this.speedSlider.setPreferredSize(new Dimension(80, 24));
      this.speedSlider.setRequestFocusEnabled(false);
      // Registered before loadSpeedSetting, so a setValue there that moves the slider also reaches
      // onSpeedChanged. At that point restoreTask is still null.
      this.speedSlider.addChangeListener(new SpeedChangeListener(this));
      this.fastRestoreLabel.setText(LocalizedStrings.localize("Fast_restore"));
      this.mainPanel.setOpaque(false);
      this.mainPanel.setBorder(this.contentBorder);
      this.mainPanel.add(this.centerPanel, "Center");
      this.buttonPanel.add(this.viewFileListButton);
      this.buttonPanel.add(this.backgroundButton);
      this.buttonPanel.add(this.stopButton);
      this.southPanel.setOpaque(false);
      this.buttonPanel.setOpaque(false);
      this.mainPanel.add(this.southPanel, "South");
      this.progressBarPanel.add(this.progressBar, "South");
      this.spinnerPanel.add(this.spinner, "North");
      this.centerPanel.add(this.spinnerPanel, "West");
      this.fileRowPanel.add(this.fileNameLabel, "Center");
      this.progressBarPanel.add(this.fileRowPanel, "Center");
      this.fileRowPanel.add(this.percentLabel, "East");
      this.fileRowPanel.add(this.fileCaption, "West");
      this.fileRowPanel.add(this.currentStatusLabel, "North");
      this.speedPanel.add(this.fastComputerLabel);
      this.speedPanel.add(this.speedSlider);
      this.speedPanel.add(this.fastRestoreLabel);
      this.centerPanel.add(this.timePanel, "North");
      this.southPanel.add(this.speedPanel, "West");
      this.southPanel.add(this.buttonPanel, "East");
      this.centerPanel.add(this.progressContainer, "Center");
      this.progressContainer.add(this.progressBarPanel, "North");
      this.progressContainer.add(this.detailsOuterPanel, "Center");
      this.hideButtonPanel.setLayout(this.hideButtonLayout);
      this.hideButtonLayout.setAlignment(0);
      this.hideButtonLayout.setHgap(0);
      this.hideButtonLayout.setVgap(0);
      this.hideButtonPanel.setOpaque(false);
      this.hideButtonPanel.add(this.hideDetailsButton);
      this.hideDetailsButton.setText(LocalizedStrings.localize("hide_details"));
      // Flips detailsHidden and re-applies it, which swaps the log panel's visibility and the link
      // text.
      this.hideDetailsButton.setHandler(new Action() {
         @Override
         public void actionPerformed() {
            if (RestorePanel2.this.detailsHidden) {
               RestorePanel2.this.detailsHidden = false;
            } else {
               RestorePanel2.this.detailsHidden = true;
            }

            RestorePanel2.this.updateDetailsVisibility();
         }
      });
      this.detailsOuterPanel.add(this.hideButtonPanel, "North");
      this.logLayout.setHgap(5);
      this.logLayout.setVgap(5);
      this.logPanel.setLayout(this.logLayout);
      this.logPanel.setOpaque(false);
      this.logPanel.add(this.statsPanel, "North");
      this.logScroll.setBorder(this.logScrollBorder);
      this.logScroll.setOpaque(false);
      this.logArea.setEditable(false);
      this.logArea.setBackground(Color.WHITE);
      this.logArea.setForeground(Color.BLACK);
      // The text area becomes the scroll pane's view, so a long log scrolls instead of stretching
      // the panel.
      this.logScroll.getViewport().add(this.logArea);
      this.logScroll.setViewportBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
      this.logPanel.add(this.logScroll, "Center");
      this.detailsOuterPanel.add(this.logPanel, "Center");
      this.statsPanel.add(this.labelColumn, "West");
      this.labelColumn.add(this.filesCountLabel);
      this.labelColumn.add(this.sizeLabel);
      this.labelColumn.add(this.restoredCountLabel);
      this.labelColumn.add(this.restoredSizeLabel);
      this.statsPanel.add(this.valueColumn, "Center");
      // The second row holds restoredSizeValue, which update() fills with the total byte count.
      // The fourth row holds totalSizeValue, which receives the bytes processed so far. This
      // matches the size and restored-size captions in labelColumn.
      this.valueColumn.add(this.fileCountValue);
      this.valueColumn.add(this.restoredSizeValue);
      this.valueColumn.add(this.restoredCountValue);
      this.valueColumn.add(this.totalSizeValue);
      this.speedLayout.setVgap(0);
      // Runs after every widget exists. The slider gets its stored position, and the log panel
      // starts hidden because detailsHidden is false.
      this.loadSpeedSetting();
      this.updateDetailsVisibility();
   }

   /**
    * Puts the slider at the index saved under restore.mouse_detector.sleep_time_index, falling
    * back to the middle position 2.
    */
   private void loadSpeedSetting() {
      int speedIndex = 2;

      try {
         // A NumberFormatException from getIntValue leaves speedIndex at the default of 2.
         speedIndex = LocalBackupMain.getIntValue("restore.mouse_detector.sleep_time_index");
      } catch (NumberFormatException ex) {
         // keep the default index
      }

      // Only indices 0 to 4 match the slider's range. Anything else, such as 7 or -1, puts the
      // slider at 2 and overwrites the stored value with 2.
      if (speedIndex >= 0 && speedIndex <= 4) {
         this.speedSlider.setValue(speedIndex);
      } else {
         this.speedSlider.setValue(2);
         LocalBackupMain.setIntValue("restore.mouse_detector.sleep_time_index", 2);
      }

   }

   // Called once a second; samples progress into a ring buffer every samplePeriod ticks to estimate the remaining time.
   private void updateProgress() {
      // Elapsed time counts from startTime, which startRestore set when it launched the task.
      long elapsed = System.currentTimeMillis() - this.startTime;
      this.elapsedLabel.setText(LocalizedStrings.localize("elapsed_time") + FileUtil.formatDuration(elapsed, false));
      // Processed bytes include completed files plus the bytes already copied of the file in
      // progress.
      long processedBytes = this.restoredBytes + this.fileBytesCopied;
      long sampleBytes;
      // With fewer than two samples there is no rate yet, so the estimate stays unknown.
      if (this.sampleCount < 2) {
         this.remainingLabel.setText(LocalizedStrings.localize("Remaining_time_colon_Unknown"));
      } else if (this.stallTicks < 1000 && this.bytesPerSample != 0L) {
         // Remaining milliseconds are the bytes left divided by the per-tick rate, times 1000 for
         // one-second ticks. E.g. 4,000,000 bytes left at 100,000 bytes per tick gives 40 ticks,
         // or 40,000 ms. The division truncates before the multiply, so the estimate moves in
         // whole seconds.
         sampleBytes = (this.totalBytes - processedBytes) / this.bytesPerSample * 1000L;
         this.remainingLabel.setText(LocalizedStrings.localize("Remaining_time_colon_") + FileUtil.formatDuration(sampleBytes, true));
      } else {
         this.remainingLabel.setText(LocalizedStrings.localize("Remaining_time_colon_Unknown"));
      }

      // A sample is taken every samplePeriod ticks, but only once something has been processed and
      // the total differs from the value recorded at the previous sample.
      if (this.tickCount % this.samplePeriod == 0L && processedBytes > 0L && this.lastRestoredBytes != processedBytes) {
         if (this.sampleCount > 0) {
            // Finds the oldest stored sample, sampleCount slots behind the write position,
            // wrapping around the buffer. E.g. sampleIndex 2 with sampleCount 60 gives -58, then
            // 2, which is the slot about to be overwritten.
            sampleBytes = this.sampleIndex - this.sampleCount;
            if (sampleBytes < 0L) {
               sampleBytes = this.sampleIndex - this.sampleCount + this.speedSamples.length;
            }

            // The rate is the growth since that oldest sample divided by the ticks it spans. E.g.
            // 3 samples 20 ticks apart, processed 6,000,000 and oldest 0, gives 6,000,000 / 60 =
            // 100,000 bytes per tick.
            this.bytesPerSample = (processedBytes - this.speedSamples[(int)sampleBytes]) / (this.sampleCount * this.samplePeriod);
         }

         // The new sample is stored after the rate is computed, so the slot read above still held
         // the oldest value even when the buffer is full.
         this.speedSamples[this.sampleIndex++] = processedBytes;
         if (this.sampleIndex >= this.speedSamples.length) {
            this.sampleIndex = 0;
         }

         ++this.sampleCount;
         // Once the buffer is full, the count stays at 60 and each new sample replaces the oldest.
         if (this.sampleCount > this.speedSamples.length) {
            this.sampleCount = this.speedSamples.length;
         }

         // Records restoredBytes, the completed-file total that the stall check below compares
         // against.
         this.lastRestoredBytes = this.restoredBytes;
      }

      // Counts ticks in which completed-file bytes have not grown since the last sample; any
      // change resets the count.
      if (this.lastRestoredBytes == this.restoredBytes) {
         ++this.stallTicks;
         // After 120 such ticks, about two minutes, the samples are discarded. The estimate then
         // shows unknown until two fresh samples exist, rather than using a rate from before the
         // stall.
         if (this.stallTicks >= 120) {
            this.sampleCount = 0;
         }
      } else {
         this.stallTicks = 0;
      }

      // Incremented last, so the first call after startRestore sees tick 0 and may take a sample
      // straight away.
      ++this.tickCount;
   }

   /**
    * Shows or hides the statistics and log area according to detailsHidden, and sets the link text
    * to the opposite action.
    */
   private void updateDetailsVisibility() {
      if (this.detailsHidden) {
         this.logPanel.setVisible(true);
         this.hideDetailsButton.setText(LocalizedStrings.localize("hide_details"));
      } else {
         this.logPanel.setVisible(false);
         this.hideDetailsButton.setText(LocalizedStrings.localize("show_details"));
      }

      // Invalidating and validating re-runs the layout, so the space freed or needed by the log is
      // applied at once.
      this.invalidate();
      this.validate();
   }

   /**
    * When no task exists yet, creates one from backupItems or else restoreSource, runs it on a new
    * thread and starts the one-second progress timer. With a task already present, it only starts
    * the spinner.
    */
   private void startRestore() {
      this.spinner.start();
      if (this.restoreTask == null) {
         if (this.backupItems != null) {
            this.restoreTask = new RestoreTask(this.backupItems);
         } else {
            this.restoreTask = new RestoreTask(this.restoreSource);
         }

         // The observer is registered before the thread starts, so no early notification is
         // missed.
         this.restoreTask.addObserver(this);
         this.restoreTask.startMouseDetector();
         Thread jobThread = new Thread(this.restoreTask);
         jobThread.setName("RestoreThread");
         // Priority 1 is Thread.MIN_PRIORITY, which places the restore behind interactive threads.
         jobThread.setPriority(1);
         jobThread.start();
         // The rate history and tick count are reset for the new task, so the estimate does not
         // mix in data from a previous restore.
         this.startTime = System.currentTimeMillis();
         this.sampleCount = 0;
         this.sampleIndex = 0;
         this.tickCount = 0L;
         // A Swing Timer is used, so updateProgress runs on the event dispatch thread and may
         // change the labels directly.
         this.elapsedTimer = new Timer(1000, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
               RestorePanel2.this.updateProgress();
            }
         });
         this.elapsedTimer.start();
      }

   }

   /**
    * Only asks the task to cancel. The panel's own cleanup happens later in update(), when a final
    * status arrives.
    */
   private void stopRestore() {
      if (this.restoreTask != null) {
         this.restoreTask.cancel();
      }

   }

   @Override
   public void update(Observable o, final Object arg) {
      // Ignores null sources or arguments and anything not sent by a RestoreTask. RestoreState
      // objects update the progress widgets, and strings are appended to the log.
      if (o != null && arg != null) {
         if (o instanceof RestoreTask) {
            if (arg instanceof RestoreState) {
               try {
                  // The notification may arrive on the restore thread, so all widget changes are
                  // deferred to the event dispatch thread; the final arg is captured by the
                  // runnable.
                  SwingUtilities.invokeLater(new Runnable() {
                     @Override
                     public void run() {
                        RestoreState state = (RestoreState)arg;
                        RestorePanel2.this.currentStatusLabel.setText(state.getStatusText());
                        int totalFiles = state.getFileTotal();
                        int processedFiles = state.getFilesDone();
                        // These fields are what updateProgress reads on its next tick.
                        RestorePanel2.this.totalBytes = state.getBytesToRestore();
                        RestorePanel2.this.restoredBytes = state.getBytesRestored();
                        RestorePanel2.this.fileBytesCopied = state.getFileBytesCopied();
                        // displayedBytes includes the partly copied current file, the same sum
                        // that updateProgress uses.
                        long displayedBytes = RestorePanel2.this.restoredBytes + RestorePanel2.this.fileBytesCopied;
                        int status = state.getStatus();
                        RestorePanel2.this.fileCountValue.setText(FileUtil.formatNumber(totalFiles));
                        RestorePanel2.this.restoredSizeValue.setText(FileUtil.formatSize(RestorePanel2.this.totalBytes));
                        RestorePanel2.this.restoredCountValue.setText(FileUtil.formatNumber(processedFiles));
                        RestorePanel2.this.totalSizeValue.setText(FileUtil.formatSize(displayedBytes));
                        // While the task is still sizing the job there is no total, so the bar
                        // only animates.
                        if (status == RestoreState.STATUS_CALCULATING) {
                           RestorePanel2.this.progressBar.setIndeterminate(true);
                        } else if (status == RestoreState.STATUS_STOPPING) {
                           // A stop is under way; the wait cursor stays up until the final branch
                           // hides it.
                           WaitCursor.showWaitCursor();
                        } else if (status != RestoreState.STATUS_COMPLETE && status != RestoreState.STATUS_STOPPED) {
                           String itemName = state.getMessage();
                           // A null message blanks the file caption and name.
                           if (itemName != null) {
                              RestorePanel2.this.fileCaption.setText(LocalizedStrings.localize("file_colon"));
                              RestorePanel2.this.fileNameLabel.setText(itemName);
                           } else {
                              RestorePanel2.this.fileCaption.setText(" ");
                              RestorePanel2.this.fileNameLabel.setText(" ");
                           }

                           // A zero total would make the percentage divide by zero, so the bar
                           // stays indeterminate instead.
                           if (RestorePanel2.this.totalBytes == 0L) {
                              RestorePanel2.this.progressBar.setIndeterminate(true);
                           } else {
                              RestorePanel2.this.progressBar.setIndeterminate(false);
                              // Bar values are in KiB, so they fit an int for totals up to about 2
                              // TiB. E.g. 786,432,000 of 1,048,576,000 bytes sets value 768,000 of
                              // 1,024,000, and the label reads 75%.
                              RestorePanel2.this.progressBar.setMaximum((int)(RestorePanel2.this.totalBytes / 1024L));
                              RestorePanel2.this.progressBar.setValue((int)(displayedBytes / 1024L));
                              RestorePanel2.this.percentLabel.setText(displayedBytes * 100L / RestorePanel2.this.totalBytes + "%");
                           }
                        } else {
                           // Final branch for STATUS_COMPLETE and STATUS_STOPPED: it shows the end
                           // message, stops the spinner and fixes the bar.
                           RestorePanel2.this.progressPanel.setMessage(LocalizedStrings.localize("Restore_complete"));
                           RestorePanel2.this.fileCaption.setText(" ");
                           RestorePanel2.this.fileNameLabel.setText(" ");
                           RestorePanel2.this.percentLabel.setText("100%");
                           RestorePanel2.this.progressBar.setIndeterminate(false);
                           RestorePanel2.this.spinner.stop();
                           // With files counted, a complete restore shows a full bar by file count
                           // and a stopped one an empty bar with no percentage. With no files,
                           // only the indeterminate mode is cleared.
                           if (totalFiles <= 0) {
                              RestorePanel2.this.progressBar.setIndeterminate(false);
                           } else if (status == RestoreState.STATUS_COMPLETE) {
                              RestorePanel2.this.percentLabel.setText("100%");
                              RestorePanel2.this.progressBar.setMaximum(totalFiles);
                              RestorePanel2.this.progressBar.setValue(totalFiles);
                           } else {
                              RestorePanel2.this.percentLabel.setText(" ");
                              RestorePanel2.this.progressBar.setMaximum(totalFiles);
                              RestorePanel2.this.progressBar.setValue(0);
                           }

                           // The observer is removed and the task dropped, so later notifications
                           // no longer reach this panel and confirmStop stops asking.
                           if (RestorePanel2.this.restoreTask != null) {
                              RestorePanel2.this.restoreTask.deleteObserver(RestorePanel2.this);
                              RestorePanel2.this.restoreTask = null;
                           }

                           // Background is disabled and Stop becomes Finish. A later click finds
                           // restoreTask null, so requestStop skips the dialog and returns to the
                           // restore panel.
                           RestorePanel2.this.backgroundButton.setEnabled(false);
                           RestorePanel2.this.stopButton.setText(LocalizedStrings.localize("finish"));
                           RestorePanel2.this.remainingLabel.setText(LocalizedStrings.localize("Remaining_time_colon_") + FileUtil.formatDuration(0L, true));
                           // Stopping the timer freezes the elapsed time at its final value.
                           if (RestorePanel2.this.elapsedTimer != null) {
                              RestorePanel2.this.elapsedTimer.stop();
                           }
                           if (WaitCursor.isWaitCursorShowing()) {
                              WaitCursor.hideWaitCursor();
                           }

                           // The user asked to stop while the task was running, so leaving the
                           // panel was postponed until now.
                           if (RestorePanel2.this.stopPending) {
                              RestorePanel2.this.frame.setTabsEnabled();
                              RestorePanel2.this.frame.showRestorePanel();
                              RestorePanel2.this.stopPending = false;
                           }
                        }

                     }
                  });
               } catch (Exception ex) {
                  ex.printStackTrace();
               }
            } else if (arg instanceof String) {
               // String notifications are log text, appended on the event dispatch thread.
               SwingUtilities.invokeLater(new Runnable() {
                  @Override
                  public void run() {
                     // Drop the oldest part of the log once it grows past 20000 characters, cutting at a line break.
                     String logText = RestorePanel2.this.logArea.getText();
                     if (logText != null && logText.length() > 20000) {
                        String shortened = logText.substring(10000);
                        // Character 10 is '\n'. If the kept half has none, indexOf gives -1 and
                        // substring(0) keeps all of it. E.g. 25,000 characters keeps the last
                        // 15,000, minus the partial line at their start.
                        int lineIndex = shortened.indexOf(10);
                        RestorePanel2.this.logArea.setText(shortened.substring(lineIndex + 1));
                     }

                     RestorePanel2.this.logArea.append((String)arg);
                     // Moving the caret to the end scrolls the log to the newest text.
                     RestorePanel2.this.logArea.setCaretPosition(RestorePanel2.this.logArea.getText().length());
                  }
               });
            }
         }

      }
   }

   /**
    * Returns true when the panel may be left. This happens at once when no task is running;
    * otherwise only after the user answers yes, in which case the task is also cancelled.
    */
   private boolean confirmStop() {
      if (this.restoreTask != null && this.restoreTask.isRunning()) {
         // Option type 0 is YES_NO_OPTION and a result of 0 is YES_OPTION. No, or closing the
         // dialog, returns false and leaves the restore running.
         int option = JOptionPane.showConfirmDialog(this, LocalizedStrings.localize("Do_you_really_want_to_stop_restore_question_"), LocalizedStrings.localize("Stop_Restore"), 0);
         if (option != 0) {
            return false;
         }

         this.stopRestore();
      }

      return true;
   }

   /**
    * If the task is still running after the cancel request, navigation waits for the final
    * notification through stopPending. Otherwise the frame's tabs are re-enabled and the restore
    * panel is shown straight away.
    */
   private void requestStop() {
      if (this.confirmStop()) {
         if (this.restoreTask != null && this.restoreTask.isRunning()) {
            this.stopPending = true;
         } else {
            this.frame.setTabsEnabled();
            this.frame.showRestorePanel();
         }

      }
   }

   /**
    * Only hides the main window; the restore thread and this panel's observer registration stay in
    * place.
    */
   public void onBackgroundClicked(ActionEvent e) {
      LocalBackupMain.getMainWindow().hideWindow();
   }

   public void onStopClicked(ActionEvent e) {
      this.requestStop();
   }

   /**
    * Saves the slider index and applies it to a running task once the user releases the slider.
    */
   public void onSpeedChanged(ChangeEvent e) {
      // Events fired while dragging are skipped, so the setting is written once per change.
      if (!this.speedSlider.getValueIsAdjusting()) {
         int sliderValue = this.speedSlider.getValue();
         // Uses the same key that loadSpeedSetting reads, so the choice carries over to the next
         // restore panel.
         LocalBackupMain.setIntValue("restore.mouse_detector.sleep_time_index", sliderValue);
         if (this.restoreTask != null && this.restoreTask.isRunning()) {
            this.restoreTask.setSleepTimeIndex(sliderValue);
         }
      }

   }

   @Override
   public void collapse() {
      // Adopts the task held by LocalBackupMain and subscribes to it; the spinner turns only if
      // the task is still running. Observable.addObserver ignores an observer that is already
      // registered, so repeated calls add no duplicate.
      RestoreTask activeTask = LocalBackupMain.getRestoreTask();
      if (activeTask != null) {
         this.restoreTask = activeTask;
         if (activeTask.isRunning()) {
            this.spinner.start();
         }

         activeTask.addObserver(this);
      }

   }

   /**
    * Unsubscribes from the task held by LocalBackupMain, so progress stops reaching this panel
    * until collapse() subscribes again.
    */
   @Override
   public void expand() {
      RestoreTask restoreTask = LocalBackupMain.getRestoreTask();
      if (restoreTask != null) {
         restoreTask.deleteObserver(this);
      }

   }

   /**
    * Left empty; progress reaches the panel through update() and the timer.
    */
   @Override
   public void refresh() {
   }

   /**
    * Wraps this panel once in a MessagePanel showing the in-progress message. Later calls return
    * the same wrapper, which update() also uses for the completion message.
    */
   @Override
   public JPanel getPanel() {
      if (this.progressPanel == null) {
         this.progressPanel = new MessagePanel();
         this.progressPanel.setMessage(LocalizedStrings.localize("Restore_in_Progress"));
         this.progressPanel.addContent(this);
         this.progressPanel.collapse();
      }

      return this.progressPanel;
   }
}
