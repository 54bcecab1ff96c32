package com.solnorel.application.longcube.localbackup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;
import java.util.Observer;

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

import com.solnorel.application.longcube.localbackup.backup.BackupStatus;
import com.solnorel.application.longcube.localbackup.backup.BackupTask;
import com.solnorel.ui.Action;
import com.solnorel.ui.LinkLabel;
import com.solnorel.ui.PathLabel;
import com.solnorel.ui.RotatingImagePanel;
import com.solnorel.ui.WaitCursor;
import com.solnorel.util.FileUtil;

/**
 * The backup progress panel.  This panel is used in both full backups and background backups.
 *
 */

public class BackupProgressPanel extends JPanel implements Collapsible, Observer {

  private ControlCenterFrame parentController = null;
  boolean stopRequested = false;
  boolean detailsVisible = false;

  int fileCount = -1;
  long totalSize = -1;

  MessagePanel taskPanel = null;

  // The content panel A
  JPanel contentPanel = new JPanel();
  Border contentBorder = BorderFactory.createEmptyBorder(12, 12, 0, 12);
  BorderLayout contentLayout = new BorderLayout();

  // The center panel B
  JPanel centerPanel = new JPanel();
  JPanel southPanel = new JPanel();
  BorderLayout centerLayout = new BorderLayout();
  BorderLayout southLayout = new BorderLayout();

  // The button panel
  JPanel buttonPanel = new JPanel();
  Border buttonPanelBorder = BorderFactory.createEmptyBorder(0, 0, 0, 0);

  JButton stopButton = new JButton();

  // The header panel C
  JPanel headerPanel = new JPanel();
  BorderLayout headerLayout = new BorderLayout();
  JPanel timerPanel = new JPanel();
  FlowLayout timerLayout = new FlowLayout();
  JLabel elapsedLabel = new JLabel();

  // The details panel D
  JPanel detailsPanel = new JPanel();
  BorderLayout detailsLayout = new BorderLayout();
  Border progressBorder = BorderFactory.createEmptyBorder(0, 0, 0, 0);

  // The icon panel 1
  JPanel iconPanel = new JPanel();
  JPanel progressPanel = new JPanel();
  BorderLayout iconLayout = new BorderLayout();

  RotatingImagePanel spinner = new RotatingImagePanel();

  // The progress panel 2
  BorderLayout progressLayout = new BorderLayout();
  JProgressBar progressBar = new JProgressBar();

  PathLabel currentFileLabel = new PathLabel();

  JPanel logContainer = new JPanel();
  BorderLayout logLayout = new BorderLayout();

  // The status panel - 2B
  JPanel statusPanel = new JPanel();
  BorderLayout statusLayout = new BorderLayout();
  JLabel percentLabel = new JLabel();

  // The summary panel 4
  JPanel summaryPanel = new JPanel();
  BorderLayout summaryLayout = new BorderLayout();
  JLabel phaseLabel = new JLabel();
  JLabel detailLabel = new JLabel();

  // The bottom panel E
  BorderLayout bottomLayout = new BorderLayout();
  JPanel sliderPanel = new JPanel();
  FlowLayout sliderLayout = new FlowLayout();
  GridLayout buttonGridLayout = new GridLayout();

  // The log message panel
  Border logPanelBorder = BorderFactory.createEmptyBorder();
  LinkLabel detailsToggle = new LinkLabel();

  JScrollPane logScrollPane = new JScrollPane();
  JTextArea logTextArea = new JTextArea();
  Border scrollBorder = BorderFactory.createLineBorder(new Color(238, 238, 238), 1);
  Border viewportBorder = BorderFactory.createEmptyBorder();

  // This goes inside the log message panel.
  JPanel detailsTogglePanel = new JPanel();
  FlowLayout toggleLayout = new FlowLayout();

  JLabel fileCaptionLabel = new JLabel();

  JButton reportButton = new JButton();
  JButton backgroundButton = new JButton();

  JSlider sleepSlider = new JSlider(JSlider.HORIZONTAL, 0, 4, 2);
  JLabel fastComputerLabel = new JLabel();
  JLabel fastBackupLabel = new JLabel();

  Timer elapsedTimer = null;
  long startTime = System.currentTimeMillis();

  /**
   * Creates the panel, optionally starting the backup once the panel has been laid out.
   *
   * @param parent      the parent window
   * @param refreshLater start or attach to the backup later on the event thread
   */

  public BackupProgressPanel(ControlCenterFrame parent, boolean refreshLater) {
    this(parent);
    if (refreshLater) {
      scheduleRefresh();
    }
  }

  /**
   * Shows the panel with existing state.
   *
   * @param parent        the parent window
   */

  public BackupProgressPanel(ControlCenterFrame parent) {

    this.parentController = parent;

    try {

      // Build the visual layout.
      buildLayout();

      BackupTask backupTask = LocalBackupMain.getBackupTask();
      if (backupTask != null && backupTask.isRunning()) {

        phaseLabel.setText(backupTask.getProgress().describeState());
        detailLabel.setText(" ");
        detailLabel.setToolTipText("");
        String taskName = backupTask.getProgress().getName();
        fileCaptionLabel.setText(LocalizedStrings.localize("file_colon"));
        currentFileLabel.setText(taskName);
        spinner.start();
        if (fileCount <= 0) {
          progressBar.setIndeterminate(true);
          percentLabel.setText(" ");
        }
      }

    } catch (Exception ex) {
      ex.printStackTrace();
    }

  }

  /**
   * Schedules the backup start on the event thread.
   */

  public void scheduleRefresh() {

    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        onBackupStarted();
      }
    });

  }

  private void buildLayout() throws Exception {

    //
    this.setLayout(new BorderLayout());
    this.setOpaque(false);

    //
    this.add(contentPanel, BorderLayout.CENTER);
    contentLayout.setHgap(10);
    contentLayout.setVgap(10);
    contentPanel.setLayout(contentLayout);

    // B-1
    centerPanel.setLayout(centerLayout);

    // B-2
    southPanel.setLayout(southLayout);

    // E-1
    buttonPanel.setLayout(buttonGridLayout);
    buttonPanel.setBorder(buttonPanelBorder);
    stopButton.setText(LocalizedStrings.localize("stop"));
    stopButton.addActionListener(new OwnerActionRelay(this));

    // D-1
    detailsPanel.setLayout(detailsLayout);

    // Border of B-1
    centerPanel.setBorder(progressBorder);
    centerPanel.setOpaque(false);

    // 1-1
    iconPanel.setLayout(iconLayout);
    spinner.setMaximumSize(new Dimension(32, 32));
    spinner.setMinimumSize(new Dimension(32, 32));
    spinner.setPreferredSize(new Dimension(32, 32));
    spinner.setIcon(new ImageIcon(BackupProgressPanel.class.getResource("img/wait_circle_g.png")));
    spinner.setStaticIcon(new ImageIcon(BackupProgressPanel.class.getResource("img/wait_circle_init_g.png")));

    // Details panel layout.
    detailsLayout.setHgap(10);
    detailsLayout.setVgap(10);

    // B-1
    centerLayout.setHgap(10);
    centerLayout.setVgap(10);

    // 2-1
    progressPanel.setLayout(progressLayout);

    // 2B-1
    currentFileLabel.setText(" ");

    // 2-1
    progressLayout.setHgap(10);
    progressLayout.setVgap(10);

    // 1-1
    iconPanel.setMinimumSize(new Dimension(32, 32));
    iconPanel.setOpaque(false);
    iconPanel.setPreferredSize(new Dimension(32, 32));

    // Log container with details button.
    logContainer.setLayout(logLayout);

    // 2B-1
    statusPanel.setLayout(statusLayout);

    // 2B-2
    percentLabel.setText("0%");

    // Log container layout.
    logLayout.setHgap(5);
    logLayout.setVgap(5);

    logContainer.setBorder(logPanelBorder);
    logContainer.setOpaque(false);
    progressPanel.setBorder(viewportBorder);
    progressPanel.setOpaque(false);

    // B-1
    progressBar.setMinimumSize(new Dimension(400, 16));
    progressBar.setPreferredSize(new Dimension(450, 18));

    // D-1
    phaseLabel.setText(LocalizedStrings.localize("initializing"));
    detailLabel.setText(" ");
    detailLabel.setToolTipText("");

    // D-2
    statusLayout.setHgap(10);
    statusLayout.setVgap(10);

    // E-1
    sliderPanel.setLayout(sliderLayout);
    sliderLayout.setAlignment(FlowLayout.LEFT);
    buttonGridLayout.setHgap(10);

    // C-1
    headerLayout.setHgap(5);
    headerLayout.setVgap(5);

    // C
    headerPanel.setOpaque(false);
    headerPanel.setLayout(headerLayout);

    // C-2
    timerLayout.setAlignment(FlowLayout.RIGHT);
    timerLayout.setHgap(20);
    timerLayout.setVgap(0);

    // C-2A
    timerPanel.setOpaque(false);
    timerPanel.setLayout(timerLayout);
    headerPanel.add(timerPanel, BorderLayout.EAST);
    timerPanel.add(elapsedLabel);

    // C-2A
    elapsedLabel.setText(LocalizedStrings.localize("elapsed_time_0_seconds"));

    detailsToggle.setText(LocalizedStrings.localize("show_details"));
    detailsToggle.setHandler(
        new Action() {
          @Override
          public void actionPerformed() {

            if (detailsVisible) {
              detailsVisible = false;
            } else {
              detailsVisible = true;
            }

            updateDetailsVisibility();
          }
        }
    );

    contentPanel.setOpaque(false);
    contentPanel.setBorder(contentBorder);

    logScrollPane.setBorder(scrollBorder);
    logScrollPane.setOpaque(false);
    logScrollPane.getViewport().setOpaque(false);
    logScrollPane.setPreferredSize(new Dimension(10, 200));
    logScrollPane.getVerticalScrollBar().setUnitIncrement(8);
    logScrollPane.setViewportBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));

    detailsTogglePanel.setLayout(toggleLayout);
    toggleLayout.setAlignment(FlowLayout.LEFT);
    toggleLayout.setHgap(0);
    toggleLayout.setVgap(0);

    sliderPanel.setOpaque(false);
    detailsPanel.setOpaque(false);
    detailsTogglePanel.setOpaque(false);
    statusPanel.setOpaque(false);

    fileCaptionLabel.setText(" ");

    reportButton.setEnabled(false);
    reportButton.setText(LocalizedStrings.localize("view_report"));
    reportButton.setToolTipText(LocalizedStrings.localize("view_list_of_files_backed_up"));
    reportButton.addActionListener(new OwnerAlternateActionRelay(this));

    backgroundButton.setEnabled(true);
    backgroundButton.setText(LocalizedStrings.localize("background"));
    backgroundButton.setToolTipText(LocalizedStrings.localize("run_backup_in_background"));
    backgroundButton.addActionListener(new OwnerCommandRelay(this));

    sleepSlider.setOpaque(false);
    sleepSlider.setPreferredSize(new Dimension(80, 24));

    sleepSlider.setRequestFocusEnabled(false);
    sleepSlider.addChangeListener(new OwnerChangeRelay(this));

    fastComputerLabel.setText(LocalizedStrings.localize("fast_computer"));

    fastBackupLabel.setText(LocalizedStrings.localize("fast_backup"));

    // Final rebuild.
    contentPanel.add(centerPanel, BorderLayout.CENTER);
    buttonPanel.setOpaque(false);
    buttonPanel.add(backgroundButton);
    buttonPanel.add(reportButton);
    buttonPanel.add(stopButton);
    southPanel.setOpaque(false);
    contentPanel.add(southPanel, BorderLayout.SOUTH);
    centerPanel.add(detailsPanel, BorderLayout.CENTER);
    progressPanel.add(progressBar, BorderLayout.SOUTH);
    iconPanel.add(spinner, BorderLayout.NORTH);
    centerPanel.add(iconPanel, BorderLayout.WEST);
    statusPanel.add(currentFileLabel, BorderLayout.CENTER);
    progressPanel.add(statusPanel, BorderLayout.CENTER);
    statusPanel.add(percentLabel, BorderLayout.EAST);
    centerPanel.add(headerPanel, BorderLayout.NORTH);
    detailsPanel.add(progressPanel, BorderLayout.NORTH);
    detailsPanel.add(logContainer, BorderLayout.CENTER);
    logContainer.add(logScrollPane, BorderLayout.CENTER);
    logContainer.add(detailsTogglePanel, BorderLayout.NORTH);
    detailsTogglePanel.add(detailsToggle);
    logTextArea.setEditable(false);
    logTextArea.setBackground(Color.WHITE);
    logTextArea.setForeground(Color.BLACK);
    logScrollPane.getViewport().add(logTextArea);
    statusPanel.add(fileCaptionLabel, BorderLayout.WEST);

    summaryLayout.setVgap(10);
    summaryLayout.setHgap(10);

    summaryPanel.setOpaque(false);
    summaryPanel.setLayout(summaryLayout);
    summaryPanel.add(phaseLabel, BorderLayout.WEST);
    summaryPanel.add(detailLabel, BorderLayout.CENTER);
    statusPanel.add(summaryPanel, BorderLayout.NORTH);

    southPanel.add(buttonPanel, BorderLayout.EAST);
    sliderPanel.add(fastComputerLabel);
    sliderPanel.add(sleepSlider);
    sliderPanel.add(fastBackupLabel);
    southPanel.add(sliderPanel, BorderLayout.WEST);

    sliderLayout.setVgap(0);

    // Initialize timer, sleep slider and find existing task.
    initializeState();

  }

  private void initializeState() {

    // Use the timer to increment the elapsed time field.
    if (elapsedTimer == null) {
      elapsedTimer = new Timer(1000, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent a) {
          updateElapsedTime();
        }
      });
    }

    // Set up the mouse detector slider.
    int currentSleepIndex = 2;
    try {
      currentSleepIndex = LocalBackupMain.getIntValue("backup.mouse_detector.sleep_time_index");
    } catch (NumberFormatException ex) {
      // Ignore.
    }

    if (currentSleepIndex < 0 || currentSleepIndex > 4) {
      sleepSlider.setValue(2);
      LocalBackupMain.setIntValue("backup.mouse_detector.sleep_time_index", 2);
    } else {
      sleepSlider.setValue(currentSleepIndex);
    }

    // Connect this screen to any running backup task.
    BackupTask backupTask = LocalBackupMain.getBackupTask();
    if (backupTask != null) {
      backupTask.addObserver(this);
      startTime = backupTask.getStartTime();
      if (!elapsedTimer.isRunning()) {
        elapsedTimer.start();
      }
      backupTask.refreshView();
    }

    updateDetailsVisibility();

  }

  private void updateDetailsVisibility() {

    if (detailsVisible) {
      logScrollPane.setVisible(true);
      detailsToggle.setText(LocalizedStrings.localize("hide_details"));
    } else {
      logScrollPane.setVisible(false);
      detailsToggle.setText(LocalizedStrings.localize("show_details"));
    }

    this.invalidate();
    validate();

  }

  private boolean handleStopRequest() {

    boolean result = true;
    BackupTask backupTask = LocalBackupMain.getBackupTask();
    if (backupTask != null) {
      if (backupTask.isRunning()) {

        String[] options = new String[] {
            LocalizedStrings.localize("snooze_1_hour"),
            LocalizedStrings.localize("snooze_4_hours"),
            LocalizedStrings.localize("snooze_8_hours"),
            LocalizedStrings.localize("stop_now")
        };

        int response = JOptionPane.showOptionDialog(this,
            LocalizedStrings.localize("please_select_an_option"),
            LocalizedStrings.localize("stop_backup"),
            JOptionPane.DEFAULT_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null,
            options,
            options[3]);

        switch (response) {
          case 0:
            LocalBackupMain.scheduleBackupAt(System.currentTimeMillis() + (60 * 60000L));
            result = true;
            break;
          case 1:
            LocalBackupMain.scheduleBackupAt(System.currentTimeMillis() + (240 * 60000L));
            result = true;
            break;
          case 2:
            LocalBackupMain.scheduleBackupAt(System.currentTimeMillis() + (480 * 60000L));
            result = true;
            break;
          case 3:
            result = true;
            break;
          default:
            result = false;
            break;
        }

        if (result) {
          backupTask = LocalBackupMain.getBackupTask();
          if (backupTask != null) {
            if (backupTask.isRunning()) {
              WaitCursor.showWaitCursor();
              onStopping();
              stopRequested = true;
            } else {
              parentController.setAllTabsEnabled();
              parentController.showBackupPanel();
            }
          } else {
            parentController.setAllTabsEnabled();
            parentController.showBackupPanel();
          }
        }

      } else {
        parentController.setAllTabsEnabled();
        parentController.showBackupPanel();
      }
    } else {
      parentController.setAllTabsEnabled();
      parentController.showBackupPanel();
    }

    return result;

  }

  public void onStopClicked(ActionEvent a) {
    handleStopRequest();
  }

  private void onBackupStarted() {

    spinner.start();
    taskPanel.setMessage(LocalizedStrings.localize("backup_in_progress"));
    reportButton.setEnabled(false);
    backgroundButton.setEnabled(true);
    stopButton.setText(LocalizedStrings.localize("stop"));
    if (fileCount <= 0) {
      progressBar.setIndeterminate(true);
      percentLabel.setText(" ");
    }

    BackupTask backupTask = LocalBackupMain.getBackupTask();

    if (backupTask == null) {
      backupTask = LocalBackupMain.getOrCreateBackupTask();
    }

    backupTask.addObserver(this);

    if (!backupTask.isRunning()) {
      LocalBackupMain.startBackupThread();
    }

    startTime = backupTask.getStartTime();
    logTextArea.setText("");

    if (!elapsedTimer.isRunning()) {
      elapsedTimer.start();
    }

  }

  private void onStopping() {

    taskPanel.setMessage(LocalizedStrings.localize("stopping_backup"));
    phaseLabel.setText(LocalizedStrings.localize("stopping_backup_please_wait"));
    fileCaptionLabel.setText(" ");
    currentFileLabel.setText(" ");
    detailLabel.setText(" ");
    detailLabel.setToolTipText("");

    BackupTask backupTask = LocalBackupMain.getBackupTask();
    if (backupTask != null) {
      backupTask.cancel();
    }

  }

  private void onBackupEvent(final BackupTask backupTask, final BackupStatus backupStatus) {

    int phase = backupStatus.getState();

    phaseLabel.setText(backupStatus.describeState());

    String taskName = backupStatus.getName();
    if (taskName != null) {
      fileCaptionLabel.setText(LocalizedStrings.localize("file_colon"));
      currentFileLabel.setText(taskName);
    } else {
      fileCaptionLabel.setText(" ");
      currentFileLabel.setText(" ");
    }

    String backupStatusText = backupStatus.getStatusText();
    if (backupStatusText != null) {
      appendLog(backupStatusText + "\n");
      backupStatus.clearStatusText();
    }

    if (phase == 3) {

      fileCount = 0;
      try {
        fileCount = LocalBackupMain.getIntValue("backup.system.number_of_files");
      } catch (NumberFormatException ex) {
        // Ignore.
      }

      int initFilesTotal = backupStatus.getFilesTotal();
      long totalBytes = backupStatus.getTotalBytes();

      if (fileCount > 0) {

        if (fileCount >= initFilesTotal) {

          progressBar.setIndeterminate(false);
          progressBar.setMaximum(fileCount);
          progressBar.setValue(initFilesTotal);
          percentLabel.setText(((initFilesTotal * 100) / fileCount) + "%");

          String totalDetail =
              FileUtil.formatNumber(initFilesTotal)
              + LocalizedStrings.localize("_of_")
              + FileUtil.formatNumber(fileCount)
              + LocalizedStrings.localize("_files");

          detailLabel.setText(totalDetail);
          detailLabel.setToolTipText(totalDetail);

        } else {

          progressBar.setIndeterminate(true);
          percentLabel.setText(" ");

          String fileDetail =
              FileUtil.formatNumber(initFilesTotal)
              + LocalizedStrings.localize("_files_(")
              + FileUtil.formatSize(totalBytes)
              + LocalizedStrings.localize(")");

          detailLabel.setText(fileDetail);
          detailLabel.setToolTipText(fileDetail);

        }

      } else {

        progressBar.setIndeterminate(true);
        percentLabel.setText(" ");

        String fileDetail =
            FileUtil.formatNumber(initFilesTotal)
            + LocalizedStrings.localize("_files_(")
            + FileUtil.formatSize(totalBytes)
            + LocalizedStrings.localize(")");

        detailLabel.setText(fileDetail);
        detailLabel.setToolTipText(fileDetail);

      }

    } else if (phase == 5) {

      fileCount = 0;
      try {
        fileCount = LocalBackupMain.getIntValue("backup.system.number_of_files");
      } catch (NumberFormatException ex) {
        // Ignore.
      }

      int recordCount = backupStatus.getCompletedCount();

      if (fileCount > 0) {

        if (fileCount >= recordCount) {

          progressBar.setIndeterminate(false);
          progressBar.setMaximum(fileCount);
          progressBar.setValue(recordCount);
          percentLabel.setText(((recordCount * 100) / fileCount) + "%");

          String totalDetail =
              FileUtil.formatNumber(recordCount)
              + LocalizedStrings.localize("_records");

          detailLabel.setText(totalDetail);
          detailLabel.setToolTipText(totalDetail);

        } else {

          progressBar.setIndeterminate(true);
          percentLabel.setText(" ");

          String fileDetail =
              FileUtil.formatNumber(recordCount)
              + LocalizedStrings.localize("_records");

          detailLabel.setText(fileDetail);
          detailLabel.setToolTipText(fileDetail);

        }

      } else {

        progressBar.setIndeterminate(true);
        percentLabel.setText(" ");

        String fileDetail =
            FileUtil.formatNumber(recordCount)
            + LocalizedStrings.localize("_records");

        detailLabel.setText(fileDetail);
        detailLabel.setToolTipText(fileDetail);

      }

    } else if (phase == 4) {

      fileCount = 0;
      try {
        fileCount = LocalBackupMain.getIntValue("backup.list.number_of_backed_up_files");
      } catch (NumberFormatException ex) {
        // Ignore.
      }

      if (fileCount == 0) {
        try {
          fileCount = LocalBackupMain.getIntValue("backup.list.number_of_files");
        } catch (NumberFormatException ex) {
          // Ignore.
        }
      }

      int filesTotal = backupStatus.getSkipCount();

      if (fileCount >= filesTotal) {

        if (fileCount > 0) {

          progressBar.setIndeterminate(false);
          progressBar.setMaximum(fileCount);
          progressBar.setValue(filesTotal);
          percentLabel.setText(((filesTotal * 100) / fileCount) + "%");

          String totalDetail =
              FileUtil.formatNumber(filesTotal)
              + LocalizedStrings.localize("_of_")
              + FileUtil.formatNumber(fileCount)
              + LocalizedStrings.localize("_files");

          detailLabel.setText(totalDetail);
          detailLabel.setToolTipText(totalDetail);

        } else {

          progressBar.setIndeterminate(true);
          percentLabel.setText(" ");

          String fileDetail =
              FileUtil.formatNumber(filesTotal)
              + LocalizedStrings.localize("_files");

          detailLabel.setText(fileDetail);
          detailLabel.setToolTipText(fileDetail);

        }

      } else {

        progressBar.setIndeterminate(true);
        percentLabel.setText(" ");

        String fileDetail =
            FileUtil.formatNumber(filesTotal)
            + LocalizedStrings.localize("_files");

        detailLabel.setText(fileDetail);
        detailLabel.setToolTipText(fileDetail);

      }

    } else if (phase == 6) {

      fileCount = 0;
      try {
        fileCount = LocalBackupMain.getIntValue("backup.list.number_of_backed_up_files");
      } catch (NumberFormatException ex) {
        // Ignore.
      }

      if (fileCount == 0) {
        try {
          fileCount = LocalBackupMain.getIntValue("backup.list.number_of_files");
        } catch (NumberFormatException ex) {
          // Ignore.
        }
      }

      int filesTotal = backupStatus.getDiagnosticsErrors();

      if (fileCount > 0) {

        if (fileCount >= filesTotal) {

          progressBar.setIndeterminate(false);
          progressBar.setMaximum(fileCount);
          progressBar.setValue(filesTotal);
          percentLabel.setText(((filesTotal * 100) / fileCount) + "%");

          String totalDetail =
              FileUtil.formatNumber(filesTotal)
              + LocalizedStrings.localize("_of_")
              + FileUtil.formatNumber(fileCount)
              + LocalizedStrings.localize("_files");

          detailLabel.setText(totalDetail);
          detailLabel.setToolTipText(totalDetail);

        } else {

          percentLabel.setText(" ");
          progressBar.setIndeterminate(true);
          percentLabel.setText(" ");

          String fileDetail =
              FileUtil.formatNumber(filesTotal)
              + LocalizedStrings.localize("_files");

          detailLabel.setText(fileDetail);
          detailLabel.setToolTipText(fileDetail);

        }

      } else {

        progressBar.setIndeterminate(true);
        percentLabel.setText(" ");

        String fileDetail =
            FileUtil.formatNumber(filesTotal)
            + LocalizedStrings.localize("_files");

        detailLabel.setText(fileDetail);
        detailLabel.setToolTipText(fileDetail);

      }

    } else if (phase == 7) {

      progressBar.setIndeterminate(true);
      percentLabel.setText(" ");
      detailLabel.setText(" ");
      detailLabel.setToolTipText("");

    } else if (phase == 8) {

      totalSize = 0;
      try {
        totalSize = LocalBackupMain.getLongValue("backup.list.file_size");
      } catch (NumberFormatException ex) {
        // Ignore.
      }

      long byteCount = backupStatus.getBytesSkipped() + backupStatus.getBytesDeleted();
      int filesTotal = backupStatus.getFilesFailed();

      try {
        fileCount = LocalBackupMain.getIntValue("backup.list.number_of_files");
      } catch (NumberFormatException ex) {
        // Ignore.
      }

      if (totalSize >= byteCount) {

        if (totalSize > 0) {

          progressBar.setIndeterminate(false);
          progressBar.setMaximum((int)(totalSize / 1024));
          progressBar.setValue((int)(byteCount / 1024));
          percentLabel.setText(((byteCount * 100L) / totalSize) + "%");

          String totalDetail =
              FileUtil.formatNumber(filesTotal)
              + LocalizedStrings.localize("_files")
              + LocalizedStrings.localize("(")
              + FileUtil.formatSize(byteCount)
              + LocalizedStrings.localize(")_of_")
              + FileUtil.formatNumber(fileCount)
              + LocalizedStrings.localize("_files")
              + LocalizedStrings.localize("(")
              + FileUtil.formatSize(totalSize)
              + LocalizedStrings.localize(")");

          detailLabel.setText(totalDetail);
          detailLabel.setToolTipText(totalDetail);

        } else {

          progressBar.setIndeterminate(true);
          percentLabel.setText(" ");

          String sizeDetail =
              FileUtil.formatNumber(filesTotal)
              + LocalizedStrings.localize("_(")
              + FileUtil.formatSize(byteCount)
              + LocalizedStrings.localize(")");

          detailLabel.setText(sizeDetail);
          detailLabel.setToolTipText(sizeDetail);

        }

      } else {

        percentLabel.setText(" ");
        progressBar.setIndeterminate(true);
        percentLabel.setText(" ");

        String sizeDetail =
            FileUtil.formatNumber(filesTotal)
            + LocalizedStrings.localize("_(")
            + FileUtil.formatSize(byteCount)
            + LocalizedStrings.localize(")");

        detailLabel.setText(sizeDetail);
        detailLabel.setToolTipText(sizeDetail);

      }

    } else if (phase == 9) {

      int fileCount = backupStatus.getProgressStep();
      int firstVersion = backupStatus.getProgressCurrent();
      int lastVersion = backupStatus.getProgressMax();

      progressBar.setIndeterminate(true);
      percentLabel.setText(" ");

      String versionDetail =
          FileUtil.formatNumber(fileCount)
          + LocalizedStrings.localize("_files_from_version_")
          + firstVersion
          + LocalizedStrings.localize("_to_version_")
          + lastVersion;

      detailLabel.setText(versionDetail);
      detailLabel.setToolTipText(versionDetail);

    } else if (phase == 4) {

      fileCaptionLabel.setText(" ");
      currentFileLabel.setText(" ");

      String fileDetail =
          FileUtil.formatNumber(backupStatus.getPendingCount())
          + LocalizedStrings.localize("_files");

      detailLabel.setText(fileDetail);
      detailLabel.setToolTipText(fileDetail);

    } else if (phase == 10) {

      fileCaptionLabel.setText(" ");
      currentFileLabel.setText(" ");
      detailLabel.setText(" ");
      detailLabel.setToolTipText("");
      progressBar.setIndeterminate(true);

    } else if (phase == 11) {

      fileCaptionLabel.setText(" ");
      currentFileLabel.setText(" ");
      detailLabel.setText(" ");
      detailLabel.setToolTipText("");
      progressBar.setIndeterminate(true);

    } else if (phase == 13
        || phase == 0
        || phase == 14
        || phase == 12) {

      if (phase == 13) {
        taskPanel.setMessage(LocalizedStrings.localize("backup_complete"));
      } else if (phase == 0) {
        taskPanel.setMessage(LocalizedStrings.localize("backup_stopped"));
      } else if (phase == 12) {
        taskPanel.setMessage(LocalizedStrings.localize("backup_failed"));
      } else if (phase == 14) {
        taskPanel.setMessage(LocalizedStrings.localize("backup_not_enabled"));
      } else {
        taskPanel.setMessage(LocalizedStrings.localize("backup_complete"));
      }

      fileCaptionLabel.setText(" ");
      currentFileLabel.setText(" ");
      detailLabel.setText(" ");
      detailLabel.setToolTipText("");

      reportButton.setEnabled(true);
      backgroundButton.setEnabled(false);
      spinner.stop();

      progressBar.setIndeterminate(false);

      if (fileCount <= 0) {

        percentLabel.setText("100%");
        progressBar.setMaximum(1);
        progressBar.setValue(1);

      } else if (phase == 13) {

        percentLabel.setText("100%");
        progressBar.setMaximum(fileCount);
        progressBar.setValue(fileCount);

      } else {

        percentLabel.setText(" ");
        progressBar.setMaximum(fileCount);
        progressBar.setValue(0);

      }

      if (backupTask != null) {
        backupTask.deleteObserver(this);
      }

      if (WaitCursor.isWaitCursorShowing()) {
        WaitCursor.hideWaitCursor();
      }

      stopButton.setText(LocalizedStrings.localize("finish"));

      if (stopRequested) {
        parentController.setAllTabsEnabled();
        parentController.showBackupPanel();
      }

      elapsedTimer.stop();

    }

  }

  private void appendLog(String line) {

    String html = logTextArea.getText();

    if (html != null && html.length() > 20000) {
      String crop = html.substring(10000);
      int mark = crop.indexOf('\n');
      logTextArea.setText(crop.substring(mark + 1));  // Eat the first line.
    }

    logTextArea.append(line);
    logTextArea.setCaretPosition(logTextArea.getText().length());

  }

  @Override
  public void update(Observable observable, final Object arg) {

    if (observable == null || arg == null) {
      return;
    }

    try {

      final BackupTask backupTask = LocalBackupMain.getBackupTask();
      if (observable == backupTask && arg instanceof BackupStatus) {

        final BackupStatus backupStatus = (BackupStatus) arg;
        if (SwingUtilities.isEventDispatchThread()) {
          onBackupEvent(backupTask, backupStatus);
        } else {
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              onBackupEvent(backupTask, backupStatus);
            }
          });
        }

      }

    } catch (Exception ex) {
      ex.printStackTrace();
    }

  }

  public void onBackgroundClicked(ActionEvent a) {
    LocalBackupMain.showLatestBackupReport();
  }

  public void onReportClicked(ActionEvent a) {
    LocalBackupMain.getMainWindow().hideWindow();
  }

  public void onSleepSliderChanged(ChangeEvent c) {

    if (!sleepSlider.getValueIsAdjusting()) {

      int value = sleepSlider.getValue();
      LocalBackupMain.setIntValue("backup.mouse_detector.sleep_time_index", value);

      BackupTask backupTask = LocalBackupMain.getBackupTask();
      if (backupTask != null) {
        if (backupTask.isRunning()) {
          backupTask.setSleepTimeIndex(value);
        }
      }

    }

  }

  private void updateElapsedTime() {

    long elapsedTime = System.currentTimeMillis() - startTime;
    String timeString = LocalizedStrings.localize("elapsed_time") + FileUtil.formatDuration(elapsedTime, false);
    elapsedLabel.setText(timeString);

  }

  /**
   * Connects ourselves to a running task.
   */

  @Override
  public void collapse() {

    BackupTask backupTask = LocalBackupMain.getBackupTask();
    if (backupTask != null) {
      backupTask.addObserver(this);
      startTime = backupTask.getStartTime();
      if (!elapsedTimer.isRunning()) {
        elapsedTimer.start();
      }
    }

  }

  /**
   * Disconnects ourselves from a running task.
   */

  @Override
  public void expand() {

    BackupTask backupTask = LocalBackupMain.getBackupTask();
    if (backupTask != null) {
      backupTask.deleteObserver(this);
    }

  }

  @Override
  public void refresh() {
  }

  @Override
  public JPanel getPanel() {

    if (taskPanel == null) {

      taskPanel = new MessagePanel();
      taskPanel.setMessage(LocalizedStrings.localize("backup_in_progress"));
      taskPanel.addContent(this);
      taskPanel.collapse();

    }

    return taskPanel;

  }

}
