package com.solnorel.application.longcube.localbackup;

import com.solnorel.application.longcube.AppConfig;
import com.solnorel.application.longcube.Messages;
import com.solnorel.application.longcube.localbackup.backup.BackupTask;
import com.solnorel.application.longcube.localbackup.log.BackupLogEntry;
import com.solnorel.application.longcube.localbackup.log.BackupLogStore;
import com.solnorel.application.longcube.localbackup.options.SetupWizard;
import com.solnorel.application.longcube.localbackup.restore.RestoreLoaderThread;
import com.solnorel.application.longcube.localbackup.restore.RestoreTask;
import com.solnorel.application.longcube.localbackup.ruleset.RuleManager;
import com.solnorel.application.longcube.localbackup.storage.LocalBackupStorage;
import com.solnorel.application.longcube.localbackup.storage.StorageBackend;
import com.solnorel.crypto.CipherUtil;
import com.solnorel.ui.AppContext;
import com.solnorel.util.ByteStrings;
import com.solnorel.util.Clock;
import com.solnorel.util.FileUtil;
import com.solnorel.util.SystemInfo;
import com.solnorel.xml.XmlConfig;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.params.KDFParameters;

/**
 * Main application for LongCube backup application.
 */
public class LocalBackupMain {

	private static boolean backupOnLaunch = false;
	private static boolean alwaysOnTop = false;
	private static BackupStatusDialog progressDialog = null;
	private static BackupStatusFrame progressWindow = null;
	private static final HashMap openReportFrames = new HashMap();
	private static ConfigStore settings = null;
	private static long logicalTime = -1;
	private static final XmlConfig configStore =
		new XmlConfig("config", AppConfig.getLocalBackupDir() + File.separator + "config.xml");
	private static BackupLogStore historyLog = null;
	private static String historyLogDestinationId = null;
	private static final String outLogPath =
		AppConfig.getLocalBackupDir() + File.separator + "log" + File.separator + "backup_out.log";
	private static final String outLogBackupPath =
		AppConfig.getLocalBackupDir() + File.separator + "log" + File.separator + "backup_out_bk.log";
	private static final String errLogPath =
		AppConfig.getLocalBackupDir() + File.separator + "log" + File.separator + "backup_err.log";
	private static final String errLogBackupPath =
		AppConfig.getLocalBackupDir() + File.separator + "log" + File.separator + "backup_err_bk.log";
	private static final String backupLogPath =
		AppConfig.getLocalBackupDir() + File.separator + "log" + File.separator + "backup.log";
	public static String restoreFilePath =
		AppConfig.getLocalBackupDir() + File.separator + "log" + File.separator + "restore.txt";
	private static String runningMarkerPath = AppConfig.getLocalBackupDir() + File.separator + ".backup_running";
	private static String pendingFilePath = AppConfig.getLocalBackupDir() + File.separator + ".pending_file";
	private static String storageInaccessiblePath = AppConfig.getLocalBackupDir() + File.separator + ".storage_inaccessible";
	private static BackupSelectionManager fileStatusCache = null;
	private static LocalBackupStorage storage = null;
	private static BackupTask backupTask = null;
	private static long lastCheckTime = 0L;
	private static long checkIntervalMillis = 30000L;
	private static boolean restoreDeferred = false;
	private static RestoreTask restoreTask = null;
	private static RestoreLoaderThread restoreLoadTask = null;
	private static FileScanner backupListCalculator = null;
	private static BackupMainIpcThread statusReporter;
	private static SystemInfo systemInfo = null;
	private static RuleManager exclusionRules = null;
	private static ArrayList listeners = new ArrayList();
	private static boolean shutdownStarted = false;
	private static boolean backupInfoLoading = false;
	private static boolean configDialogShowing = false;
	private static boolean storageDialogShowing = false;
	private static boolean fileSelectDialogShowing = false;
	private static boolean exiting = false;
	private static StorageCopyRequest[] storageCopyRequests = null;

	/**
	 * Get system layer that supports platform-dependent function.
	 */
	public static SystemInfo getSystemInfo() {
		if (systemInfo == null) {
			systemInfo = new SystemInfo();
		}
		return systemInfo;
	}

	/**
	 * Reset exclusion rule set.
	 */
	public static void resetExclusionRules() {
		if (exclusionRules != null) {
			exclusionRules.suspendSave();
		}
		exclusionRules = new RuleManager();
	}

	/**
	 * Get exclusion rule set.
	 */
	public static RuleManager getExclusionRules() {
		if (exclusionRules == null) {
			resetExclusionRules();
		}
		return exclusionRules;
	}

	/**
	 * Get main window.
	 */
	public static ControlCenterFrame getMainWindow() {
		return getOrCreateMainWindow(true);
	}

	/**
	 * With <code>show</code> true, create the main window if needed and show it; with false, only return it
	 * if it has been created (null otherwise), leaving a hidden window hidden.
	 */
	public static ControlCenterFrame getOrCreateMainWindow(boolean show) {
		// The same flag is passed as both show and visible.
		ControlCenterFrame window = ControlCenterFrame.openInstance(show, show);
		return window;
	}

	/**
	 * Get main window.
	 */
	public static ControlCenterFrame getMainWindowOptions(boolean show, boolean visible) {
		ControlCenterFrame window = ControlCenterFrame.openInstance(show, visible);
		return window;
	}

	/**
	 * Check main window.
	 */
	public static void checkMainWindow(String title) {
		ControlCenterFrame window = getMainWindowOptions(false, false);
		if (window != null) {
		}
	}

	/**
	 * Check if current backup has been interrupted during previous run. If yes, show message to
	 * allow user to backup again.
	 */
	public static void recoverInterruptedBackup() {
		backupOnLaunch = false;
		if (!ControlCenterFrame.isShown()) {
			ControlCenterFrame.showAndFocusSafely();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (backupTask != null && backupTask.isRunning()) {
						ControlCenterFrame.getInstance().showSettingsPanel(false);
					}
				}
			});
		} else {
			ControlCenterFrame.showAndFocusSafely();
		}

		boolean backupRunning = false;
		BackupTask task = getBackupTask();
		if (task != null && task.isRunning()) {
			backupRunning = true;
		}
		// The running marker exists but no backup task runs in this process, so the previous run
		// ended during a backup. The marker is deleted before the question, so it is asked only
		// once.
		if (!backupRunning && isBackupRunning()) {
			deleteRunningMarker();
			markInterruptedReports();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					int response =
						JOptionPane.showConfirmDialog(
							getOrCreateMainWindow(true),
							LocalizedStrings.localize("do_you_want_to_restart_backup"),
							LocalizedStrings.localize("backup_stopped2"),
							JOptionPane.YES_NO_OPTION);
					if (response == JOptionPane.YES_OPTION) {
						LocalBackupMain.runBackupCheck(false);
					}
				}
			});
		}
	}

	/**
	 * Check if configuration has been done. If yes, show the main window.
	 */
	public static void checkConfigurationAndStart() {
		backupOnLaunch = false;
		boolean haveConfigured = false;
		try {
			haveConfigured = getBooleanValue("config_initialized");
		} catch (NumberFormatException e) {
		}
		if (!haveConfigured) {
			if (!configDialogShowing) {
				configDialogShowing = true;
				JOptionPane.showMessageDialog(
					null,
					LocalizedStrings.localize("please_complete_configuration_in_the_setup_wizard"),
					LocalizedStrings.localize("longcube_backup"),
					JOptionPane.INFORMATION_MESSAGE);
				configDialogShowing = false;
			}
			return;
		}

		setAlwaysOnTop(false);

		if (!ControlCenterFrame.isShown()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					ControlCenterFrame.showAndFocusSafely();
					if (backupTask != null && backupTask.isRunning()) {
						ControlCenterFrame.getInstance().showSettingsPanel(false);
					}
				}
			});
		} else {
			ControlCenterFrame.showAndFocusSafely();
		}
	}

	/**
	 * Dispose progress dialog or progress window during shutdown.
	 */
	public static void disposeDialogs() {
		if (progressDialog != null) {
			progressDialog.closeWindow();
			progressDialog = null;
		}
		if (progressWindow != null) {
			progressWindow.closeWindow();
			progressWindow = null;
		}
	}

	/**
	 * Show progress dialog or progress window, if a backup report is running.
	 */
	public static void showRunningBackupReport() {
		// Shows the newest backup entry (type 1) and replaces any progress view already open. A
		// dialog is used when the main window exists, otherwise a standalone frame. Without open
		// storage, the iterator is null.
		BackupLogEntry[] log = getHistoryLog().getEntries();
		if (log != null && log.length > 0) {
			for (int i = log.length - 1; i >= 0; i--) {
				if (log[i].getType() == 1) {
					if (progressDialog != null) {
						progressDialog.dispose();
						progressDialog = null;
					}
					if (progressWindow != null) {
						progressWindow.dispose();
						progressWindow = null;
					}
					ControlCenterFrame frame = getOrCreateMainWindow(false);
					NodeIterator iterator = null;
					if (storage != null) {
						LocalBackupDatabase record = storage.getSession().getDatabase(log[i].getBackupRecordId().longValue());
						iterator = new NodeIterator(record);
					}
					if (frame != null) {
						progressDialog =
							new BackupStatusDialog(
								frame,
								log[i].getOutcome(),
								iterator,
								log[i].getBeginTime(),
								log[i].getEndTime(),
								log[i].getRemark());
						AppContext.positionWindow(progressDialog);
						progressDialog.pack();
						progressDialog.setVisible(true);
					} else {
						progressWindow =
							new BackupStatusFrame(
								log[i].getOutcome(),
								iterator,
								log[i].getBeginTime(),
								log[i].getEndTime(),
								log[i].getRemark());
						AppContext.positionWindow((Window) progressWindow);
						progressWindow.pack();
						AppContext.bringToFront(progressWindow);
					}
					return;
				}
			}
		}
	}

	/**
	 * Show the latest backup report
	 */
	public static void showLatestBackupReport() {
		BackupLogEntry[] log = getHistoryLog().getEntries();
		// When entries exist but none is a backup entry, nothing is shown.
		if (log != null && log.length > 0) {
			for (int i = log.length - 1; i >= 0; i--) {
				if (log[i].getType() == 1) {
					openBackupReport(log[i]);
					return;
				}
			}
		} else {
			JOptionPane.showMessageDialog(getMainWindow(), LocalizedStrings.localize("no_backup_reports"));
		}
	}

	/**
	 * Show a backup, restore or diagnosis report.
	 */
	public static void openBackupReport(BackupLogEntry log) {
		JFrame frame = null;
		JFrame mainFrame = getOrCreateMainWindow(false);
		// One frame per log entry ID. closeReportFrame must be called when a frame closes, or the
		// ID stays mapped and that frame is brought to front instead of a new one.
		if (openReportFrames.containsKey(log.getId())) {
			AppContext.bringToFront((JFrame) openReportFrames.get(log.getId()));
		} else {
			// Types 1, 2 and 3 open a backup, restore or diagnosis report. For any other type,
			// nothing is shown or remembered.
			if (log.getType() == 1) {
				NodeIterator iterator = null;
				if (storage != null) {
					LocalBackupDatabase record = storage.getSession().getDatabase(log.getBackupRecordId().longValue());
					iterator = new NodeIterator(record);
				}
				frame =
					new BackupReportFrame(
						log.getId(),
						log.getOutcome(),
						iterator,
						log.getBeginTime(),
						log.getEndTime(),
						log.getRemark());
			} else if (log.getType() == 2) {
				frame =
					new RestoreReportFrame(
						log.getId(),
						log.getOutcome(),
						log.getBeginTime(),
						log.getEndTime(),
						log.getRemark());

			} else if (log.getType() == 3) {
				frame =
					new BackupDiagnosisFrame(
						log.getId(),
						log.getOutcome(),
						log.getBeginTime(),
						log.getEndTime(),
						log.getRemark());
			}

			if (frame != null) {
				openReportFrames.put(log.getId(), frame);
				Dimension size = frame.getPreferredSize();
				Dimension mainSize = null;
				Point mainLoc = null;
				if (mainFrame != null) {
					mainSize = mainFrame.getSize();
					mainLoc = mainFrame.getLocation();
				} else {
					mainSize = Toolkit.getDefaultToolkit().getScreenSize();
					mainLoc = new Point(0, 0);
				}
				// Center it on the main window
				int x = (mainSize.width - size.width) / 2 + mainLoc.x;
				int y = (mainSize.height - size.height) / 2 + mainLoc.y;
				// Corrections in case it is off screen
				if (x < 0) {
					x = 0;
				}
				if (y < 0) {
					y = 0;
				}
				frame.setLocation(x, y);
				frame.pack();
				frame.toFront();
				// Set on top only while becoming visible, then cleared. With "-h" the report comes
				// to the front once without staying above other windows.
				if (getAlwaysOnTop()) {
					frame.setAlwaysOnTop(true);
				}
				frame.setVisible(true);
				frame.setAlwaysOnTop(false);
			}
		}
	}

	/**
	 * Forget a closed backup or restore report.
	 */
	public static void closeReportFrame(String logEntryId) {
		if (openReportFrames.containsKey(logEntryId)) {
			openReportFrames.remove(logEntryId);
		}
	}

	/**
	 * Show available versions of a file in a dialog.
	 */
	public static void showVersionList(Window parent, String filePath) {
		LocalBackupDatabase.FileRecord[] versions = getStorage().getSession().getRecords(filePath);
		if (versions == null || versions.length == 0) {
			JOptionPane.showMessageDialog(
				getMainWindow(),
				LocalizedStrings.localize("no_versions_in_backup_destination"),
				LocalizedStrings.localize("no_versions"),
				JOptionPane.INFORMATION_MESSAGE);
		} else {
			VersionsDialog dialog = null;
			Dimension parentSize = null;
			Point parentLoc = null;
			if (parent instanceof Frame) {
				dialog = new VersionsDialog((Frame) parent, filePath, versions);
				parentSize = ((Frame) parent).getSize();
				parentLoc = ((Frame) parent).getLocation();
			} else if (parent instanceof Dialog) {
				dialog = new VersionsDialog((Dialog) parent, filePath, versions);
				parentSize = ((Dialog) parent).getSize();
				parentLoc = ((Dialog) parent).getLocation();
			} else {
				dialog = new VersionsDialog(getMainWindow(), filePath, versions);
				parentSize = getMainWindow().getSize();
				parentLoc = getMainWindow().getLocation();
			}
			Dimension size = dialog.getPreferredSize();
			dialog.setLocation(
				(parentSize.width - size.width) / 2 + parentLoc.x,
				(parentSize.height - size.height) / 2 + parentLoc.y);
			dialog.pack();
			dialog.setVisible(true);
		}
	}

	/**
	 * Initialize default settings and show setup wizard.
	 */
	public static void initializeConfiguration() {
		// Security settings are cleared before defaults are set. The wizard is shown on the event
		// thread.
		SplashProgress.setProgress(80, 85);
		clearSecuritySettings();
		SplashProgress.setProgress(85, 90);
		setDefaultSettings();
		initializeExclusionRules();
		SplashProgress.setProgress(90, 100);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				SetupWizard.showSetup();
			}
		});
		SplashProgress.setProgress(100, 100);
	}

	/**
	 * Show an error message dialog with specified text
	 */
	public static void showMessage(String message, String title) {
		JFrame frame = getOrCreateMainWindow(false);
		JOptionPane.showMessageDialog(frame, message, title, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Set a configuration entry with String value.
	 */
	public static synchronized void setStringValue(String name, String value) {
		if (settings == null) {
			settings = new ConfigStore();
		}
		settings.setValue(name, value);
	}

	/**
	 * Set a configuration entry with boolean value.
	 */
	public static synchronized void setBooleanValue(String name, boolean value) {
		if (settings == null) {
			settings = new ConfigStore();
		}
		settings.setBoolean(name, value);
	}

	/**
	 * Set a configuration entry with integer value.
	 */
	public static synchronized void setIntValue(String name, int value) {
		if (settings == null) {
			settings = new ConfigStore();
		}
		settings.setInt(name, value);
	}

	/**
	 * Set a configuration entry with long value.
	 */
	public static synchronized void setLongValue(String name, long value) {
		if (settings == null) {
			settings = new ConfigStore();
		}
		settings.setLong(name, value);
	}

	/**
	 * Get a configuration entry as a String.
	 */
	public static synchronized String getStringValue(String name) {
		if (settings == null) {
			settings = new ConfigStore();
		}
		return settings.getValue(name);
	}

	/**
	 * Get a configuration entry as a Boolean.
	 */
	public static synchronized boolean getBooleanValue(String name) throws NumberFormatException {
		if (settings == null) {
			settings = new ConfigStore();
		}
		return settings.getBoolean(name);
	}

	/**
	 * Get a configuration entry as a Integer.
	 */
	public static synchronized int getIntValue(String name) throws NumberFormatException {
		if (settings == null) {
			settings = new ConfigStore();
		}
		return settings.getInt(name);
	}

	/**
	 * Get a configuration entry as a Long.
	 */
	public static synchronized Long getLongValue(String name) throws NumberFormatException {
		if (settings == null) {
			settings = new ConfigStore();
		}
		return settings.getLong(name);
	}

	/**
	 * Get backup destination setting.
	 */
	public static String getBackupDestination() {
		return getStringValue("backup.destination");
	}

	/**
	 * Get friendly name of a file.
	 */
	public static String getDisplayName(String path) {
		File file = new File(path);
		String name = null;
		try {
			name = AppContext.getFileChooser().getName(file);
		} catch (Exception e) {
		}
		if (name == null || name.length() == 0) {
			name = path;
		}
		// Falls back to the path itself when the file chooser gives no name. Backslashes become
		// forward slashes.
		return name.replace('\\', '/');
	}

	/**
	 * Find backup drive.
	 */
	public static String findBackupDrive(String oldDrivePath, String configFilePath) {
		// Check same path first.
		if (new File(oldDrivePath + File.separator + "LongCube_backup" + File.separator + configFilePath).exists()) {
			return oldDrivePath;
		}
		File[] roots = File.listRoots();
		for (int i = 0; i < roots.length; i++) {
			if (!AppContext.getFileChooser().getFileSystemView().isFloppyDrive(roots[i])) {
				String path = roots[i].getPath();
				if (new File(path + File.separator + "LongCube_backup" + File.separator + configFilePath).exists()) {
					return path;
				}
			}
		}
		return null;
	}

	/**
	 * Get backup destination ID setting.
	 */
	public static String getBackupDestinationId() {
		return getStringValue("backup.destination_id");
	}

	/**
	 * Get size of LongCube's file cache.
	 */
	public static long getCacheMaxSize() {
		// Default 2097152 bytes (2 MiB), used when "cache.max_size" can't be read.
		long maxSize = 2097152L;
		try {
			maxSize = getLongValue("cache.max_size");
		} catch (NumberFormatException e) {
		}
		return maxSize;
	}

	/**
	 * Set size of LongCube's file cache.
	 */
	public static void setCacheMaxSize(long maxSize) {
		setLongValue("cache.max_size", maxSize);
	}

	/**
	 * Load configuration file
	 */
	public static synchronized void loadConfig() {
		configStore.reload();
	}

	/**
	 * Save configuration file
	 */
	public static synchronized void saveConfig() {
		configStore.save();
	}

	/**
	 * Set a configuration entry with String value.
	 */
	public static synchronized void setConfigEntry(String name, String value) {
		configStore.setValue(name, value);
	}

	/**
	 * Get a configuration entry as a String.
	 */
	public static synchronized String getConfigEntry(String name) {
		return configStore.getString(name);
	}

	/**
	 * Get backup history log.
	 */
	public static synchronized BackupLogStore getHistoryLog() {
		// The log file is "history_<destination ID>.xml". The maximum of 30 entries is written
		// back to the settings when that setting can't be read.
		if (historyLog == null) {
			int maxEntries = 30;
			try {
				maxEntries = getIntValue("log.num_max_entries");
			} catch (NumberFormatException e) {
				setIntValue("log.num_max_entries", maxEntries);
			}
			String logPath =
				AppConfig.getLocalBackupDir()
					+ File.separator
					+ "log"
					+ File.separator
					+ "history_"
					+ getBackupDestinationId()
					+ ".xml";
			historyLog = new BackupLogStore(logPath, maxEntries);
		}
		return historyLog;
	}

	/**
	 * Reload backup history log.
	 */
	public static synchronized void reloadHistoryLog() {
		int maxEntries = 30;
		try {
			maxEntries = getIntValue("log.num_max_entries");
		} catch (NumberFormatException e) {
			setIntValue("log.num_max_entries", maxEntries);
		}
		historyLogDestinationId = getBackupDestinationId();
		String logPath =
			AppConfig.getLocalBackupDir()
				+ File.separator
				+ "log"
				+ File.separator
				+ "history_"
				+ historyLogDestinationId
				+ ".xml";
		historyLog = new BackupLogStore(logPath, maxEntries);
	}

	/**
	 * Before a backup writes its entry: make sure the history log is the one of the current destination, and
	 * mark the entries that an interrupted backup left "running" as stopped.
	 */
	public static synchronized void prepareBackupLog() {
		String destinationId = getBackupDestinationId();
		// The history log file is per destination ID, so it is reloaded whenever the destination
		// changed or its ID is null.
		if (historyLog == null || destinationId == null || !destinationId.equals(historyLogDestinationId)) {
			reloadHistoryLog();
		}
		markInterruptedReports();
	}

	/**
	 * The record ID for the next backup: one above the latest record of the destination.
	 */
	public static synchronized long nextBackupId() {
		// Example: with no storage, latest is -1, giving 1. With a latest record of 7, the next ID
		// is 8. The ID is never below 1.
		long latest = (storage == null) ? -1 : storage.getSession().getLatestRecordId();
		return Math.max(latest + 1, 1);
	}

	/**
	 * Get backup task.
	 */
	public static BackupTask getBackupTask() {
		return backupTask;
	}

	/**
	 * Get restore task.
	 */
	public static RestoreTask getRestoreTask() {
		return restoreTask;
	}

	/**
	 * Set restore task.
	 */
	public static void setRestoreTask(RestoreTask task) {
		// Clearing the task also runs a backup check deferred by runBackupCheck.
		restoreTask = task;
		if (task == null) {
			clearRestoreTask();
		}
	}

	/**
	 * Clear restore task.
	 */
	public static void clearRestoreTask() {
		restoreTask = null;
		if (restoreDeferred) {
			restoreDeferred = false;
			runBackupCheck(false);
		}
	}

	/**
	 * Get backup information loading task.
	 */
	public static RestoreLoaderThread getRestoreLoadTask() {
		return restoreLoadTask;
	}

	/**
	 * Set backup information loading task.
	 */
	public static void setRestoreLoadTask(RestoreLoaderThread loadTask) {
		restoreLoadTask = loadTask;
		if (loadTask == null) {
			clearRestoreLoadTask();
		}
	}

	/**
	 * Clear backup information loading task.
	 */
	public static void clearRestoreLoadTask() {
		restoreLoadTask = null;
	}

	/**
	 * Get backup task.
	 */
	public static BackupTask getOrCreateBackupTask() {
		waitForBackupListCalculation();
		if (backupTask == null) {
			backupTask = new BackupTask();
		}
		return backupTask;
	}

	/**
	 * Reset backup task when backup has finished.
	 */
	public static void resetBackupTask() {
		backupTask = null;
	}

	/**
	 * Get backup list calculator.
	 */
	public static FileScanner getBackupListCalculator() {
		if (backupListCalculator == null) {
			backupListCalculator = new FileScanner();
		}
		return backupListCalculator;
	}

	/**
	 * Check if no root drive has any file selected for backup.
	 */
	public static boolean allRootsUnselected() {
		File[] roots = File.listRoots();
		boolean unselected = true;
		for (int i = 0; i < roots.length; i++) {
			if (getFileStatus(roots[i]) != 0) {
				unselected = false;
				break;
			}
		}
		return unselected;
	}

	/**
	 * Check if backup list calculation is running.
	 */
	public static boolean isBackupListReady() {
		// Returns true while the calculation is running.
		if (backupListCalculator == null) {
			backupListCalculator = new FileScanner();
		}
		return backupListCalculator.isRunning();
	}

	/**
	 * Start backup list calculation.
	 */
	public static void startBackupListCalculation() {
		if (backupListCalculator == null) {
			backupListCalculator = new FileScanner();
		}
		// Only one calculation thread runs at a time.
		if (backupListCalculator.isRunning()) {
			return;
		}
		Thread t = new Thread(backupListCalculator);
		t.setName("BackupListCalculatingThread");
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	/**
	 * Start backup list calculation if it is not up-to-date.
	 */
	public static void refreshBackupListIfChanged() {
		if (isBackupListChanged()) {
			startBackupListCalculation();
		}
	}

	/**
	 * Wait for backup list calculation to finish.
	 */
	public static void waitForBackupListCalculation() {
		// Cancels the running scan and polls every 10 ms until it has stopped. Callers such as
		// getOrCreateBackupTask rely on no scan running when this returns.
		if (backupListCalculator != null) {
			backupListCalculator.cancel();
			while (backupListCalculator.isRunning()) {
				backupListCalculator.cancel();
				try {
					Thread.sleep(10);
				} catch (Exception e) {
				}
			}
		}
	}

	public static void flushMainWindowState() {
		ControlCenterFrame window = getOrCreateMainWindow(false);
		// Order: refresh, save, reload, then clear the path info.
		if (window != null && window.getBackupView() != null) {
			window.getBackupView().refreshPathInfo();
			window.getBackupView().savePathInfo();
			window.getBackupView().loadPathInfo();
			window.getBackupView().clearPathInfo();
		}
	}

	/**
	 * Run a backup check.
	 */
	public static void runBackupCheck(boolean ignoreTimeInterval) {
		// At most one check every 30 s (checkIntervalMillis) unless ignoreTimeInterval is true.
		// lastCheckTime is updated before any early return, so each return also counts as a check.
		long now = System.currentTimeMillis();
		// No new backup is started once exit() has begun.
		if (exiting) {
			return;
		}
		if (!ignoreTimeInterval && (now - lastCheckTime < checkIntervalMillis)) {
			return;
		}
		lastCheckTime = now;
		// If backup information is still loading from the destination, only the loading status (4)
		// is sent.
		loadBackupInfoFromDestination();
		if (getBackupInfoLoading()) {
			showStatus(4);
			return;
		}

		boolean haveConfigured = false;
		try {
			haveConfigured = getBooleanValue("config_initialized");
		} catch (NumberFormatException e) {
		}
		if (!haveConfigured) {
			showStatus(0);
			return;
		}

		if (backupTask == null || !backupTask.isRunning()) {
			// A running restore postpones the check. restoreDeferred makes clearRestoreTask run it
			// again once the restore ends.
			if (restoreTask != null && restoreTask.isUnfinished()) {
				// Run the backup check again once the restore has finished.
				restoreDeferred = true;
				deleteStorageInaccessibleMarker();
				showStatus(3);
				return;
			}
			// The flag keeps a second confirm dialog from opening while one is shown. Answering No
			// continues with the backup check.
			if (allRootsUnselected() && !fileSelectDialogShowing) {
				fileSelectDialogShowing = true;
				int response = JOptionPane.showConfirmDialog(getMainWindow(),
					LocalizedStrings.localize("do_you_want_to_select_files_now"),
					LocalizedStrings.localize("no_files_selected"),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE);
				if (response == JOptionPane.YES_OPTION) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							getMainWindow().showRecordsPanel();
						}
					});
					fileSelectDialogShowing = false;
					showStatus(0);
					return;
				}
				fileSelectDialogShowing = false;
			}
			// Without a destination, the check always ends here, whichever answer is given.
			if ((getBackupDestination() == null || getBackupDestination().length() == 0) && !storageDialogShowing) {
				storageDialogShowing = true;
				int response =
					JOptionPane.showConfirmDialog(
						getMainWindow(),
						LocalizedStrings.localize("do_you_want_to_set_backup_storage_now"),
						LocalizedStrings.localize("no_backup_storage_set"),
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE);
				if (response == JOptionPane.YES_OPTION) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							getMainWindow().showGeneralOptions();
						}
					});
				}
				storageDialogShowing = false;
				showStatus(0);
				return;
			}
			// The backup starts directly only when launched with "-b". Otherwise the settings
			// panel is shown for the user to start it.
			if (backupOnLaunch) {
				startBackupThread();
			} else {
				ControlCenterFrame.showAndFocusSafely();
				ControlCenterFrame.getInstance().showSettingsPanel(true);
			}
		}
	}

	/**
	 * Cancel a running backup task.
	 */
	public static void cancelBackup() {
		if (backupTask != null && backupTask.isRunning()) {
			backupTask.cancel();
		}
	}

	/**
	 * Start a backup thread.
	 */
	public static void startBackupThread() {
		// Unlike getOrCreateBackupTask, this does not wait for the backup list calculation first.
		if (backupTask == null) {
			backupTask = new BackupTask();
		}
		// Locks the task object so that two callers do not both start a thread for the same task.
		synchronized (backupTask) {
			// The last backup time is set before the next one is computed. With automatic start
			// time, the following backup is then placed around this run's time of day.
			setLastBackupTime(System.currentTimeMillis());
			scheduleNextBackup();
			// A new thread is started unless a refresh is already pending and the task is also
			// running.
			if (!backupTask.isRefreshPending() || !backupTask.isRunning()) {
				backupTask.setRefreshPending(true);
				int progressIndex = 1;
				backupTask.startMouseDetector();
				Thread t = new Thread(backupTask);
				t.setName("BackupThread");
				t.setPriority(Thread.MIN_PRIORITY);
				t.start();
			}
		}
	}

	/**
	 * Reset file status cache.
	 */
	public static synchronized void resetFileStatusCache() {
		if (fileStatusCache != null) {
			fileStatusCache.cancel();
		}
		fileStatusCache = new BackupSelectionManager();
		// The old cache is cancelled before being replaced. Listeners receive event 3.
		notifyListeners(new BackupEvent(3));
	}

	/**
	 * Get file status cache.
	 */
	public static synchronized BackupSelectionManager getFileStatusCache() {
		if (fileStatusCache == null) {
			resetFileStatusCache();
		}
		return fileStatusCache;
	}

	/**
	 * Get file status from file status cache.
	 */
	public static synchronized int getFileStatus(File file) {
		if (fileStatusCache == null) {
			resetFileStatusCache();
		}
		return fileStatusCache.getStatus(file.getAbsolutePath());
	}

	/**
	 * Get file status from file status cache.
	 */
	public static synchronized int getFileStatusByPath(String pathText) {
		if (fileStatusCache == null) {
			resetFileStatusCache();
		}
		return fileStatusCache.getStatus(pathText);
	}

	/**
	 * Set file status in file status cache.
	 */
	public static synchronized void setFileStatus(File file, int status) {
		if (fileStatusCache == null) {
			resetFileStatusCache();
		}
		fileStatusCache.setStatus(file.getAbsolutePath(), status);
		// Marks the list for refreshBackupListIfChanged and notifies listeners with event 2.
		setBooleanValue("backup.list.changed", true);
		notifyListeners(new BackupEvent(2));
	}

	/**
	 * Set status of several files in file status cache, asking first if a file lies in the backup destination.
	 */
	public static synchronized void setFilesStatus(File parent, File[] files, int status) {
		if (fileStatusCache == null) {
			resetFileStatusCache();
		}
		boolean backupDestinationConfirmed = false;
		boolean performBackupDestinationCheck = false;
		String backupDestination = null;
		// Only statuses 1 and 2 involve the destination check.
		if (status == 2 || status == 1) {
			backupDestination = getBackupDestination();
			if (backupDestination != null) {
				performBackupDestinationCheck = true;
			}
		}
		for (int i = 0; i < files.length; i++) {
			if (!backupDestinationConfirmed
				&& performBackupDestinationCheck
				&& FileUtil.containsPath(backupDestination, files[i].getAbsolutePath())) {
				int response =
					JOptionPane.showConfirmDialog(
						getMainWindow(),
						LocalizedStrings.localize("do_you_still_want_to_back_up_the_selected_files"),
						LocalizedStrings.localize("longcube_backup"),
						JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE);
				if (response == JOptionPane.YES_OPTION) {
					backupDestinationConfirmed = true;
				} else if (response == JOptionPane.NO_OPTION) {
					return;
				}
			}
			fileStatusCache.setStatus(files[i].getAbsolutePath(), status);
		}
		setBooleanValue("backup.list.changed", true);
		notifyListeners(new BackupEvent(2));
	}

	/**
	 * Save exclusion rules and file status cache.
	 */
	public static synchronized void clearFileStatusCaches() {
		if (exclusionRules != null) {
			exclusionRules.saveIfDirty();
		}
		if (fileStatusCache != null) {
			fileStatusCache.save();
		}
		// Saves rules only when changed, saves the status cache, then sends event 1.
		notifyListeners(new BackupEvent(1));
	}

	/**
	 * Check if list of backup files have been changed.
	 */
	public static synchronized boolean isBackupListChanged() {
		return getBooleanValue("backup.list.changed");
	}

	/**
	 * Open backup destination storage.
	 */
	public static synchronized StorageBackend openStorage(String backupDestinationId) {
		// The open storage is reused while its name equals the ID. Otherwise it is flushed before
		// being replaced.
		if (storage != null) {
			// Names are compared with equals, so the comparison is case-sensitive.
			if (!storage.getName().equals(backupDestinationId)) {
				storage.flush();
				storage = new LocalBackupStorage(backupDestinationId);
			}
		} else {
			storage = new LocalBackupStorage(backupDestinationId);
		}
		return storage;
	}

	/**
	 * Get backup destination storage.
	 */
	public static synchronized StorageBackend getStorage() {
		return storage;
	}

	/**
	 * Get backup destination storage if it has the given ID.
	 */
	public static synchronized StorageBackend getStorageIfMatches(String backupDestinationId) {
		if (storage != null && storage.getName().equals(backupDestinationId)) {
			return storage;
		}
		return null;
	}

	/**
	 * Open a backup destination storage, with information derived from configuration.
	 */
	public static synchronized void openStorageFromSettings() {
		String name = getBackupDestinationId();
		String backupDrive = getBackupDestination();
		if (name != null && backupDrive != null) {
			openStorage(name);
		}
	}

	/**
	 * Close backup destination storage.
	 */
	public static void closeStorage() {
		if (storage != null) {
			// Flushes under the storage's own lock, then shuts the database helper down even when
			// no storage was open.
			synchronized (storage) {
				storage.flush();
			}
		}
		DatabaseHelper.shutdown();
	}

	/**
	 * Get value of alwaysOnTop
	 */
	public static boolean getAlwaysOnTop() {
		return alwaysOnTop;
	}

	/**
	 * Set value of alwaysOnTop
	 */
	public static void setAlwaysOnTop(boolean aBoolean) {
		alwaysOnTop = aBoolean;
	}

	/**
	 * Get value of backupOnLaunch
	 */
	public static boolean getBackupOnLaunch() {
		return backupOnLaunch;
	}

	/**
	 * Set value of backupOnLaunch
	 */
	public static void setBackupOnLaunch(boolean aBoolean) {
		backupOnLaunch = aBoolean;
	}

	/**
	 * Get security key.
	 */
	public static byte[] getSecurityKey() {
		// Returns the 32-byte backup key, or null when the user cancels the password dialog. The
		// key is stored encrypted with the machine ID. It is checked against
		// "backup.security.verification", the first 4 bytes of its digest. If the check fails, the
		// user is asked for the password, which stores the key again under this machine's ID.
		byte[] enKey = null;
		byte[] verification = null;
		String keyStr = "backup.security.key";
		String verificationStr = "backup.security.verification";
		byte[] key = null;
		byte[] backupDriveUUID = null;
		String strKey = getStringValue(keyStr);
		String strVerification = getStringValue(verificationStr);
		boolean hasKey = false;
		if (strKey != null && strKey.length() > 0 && strVerification != null && strVerification.length() > 0) {
			try {
				key = ByteStrings.parseBytes(strKey);
				verification = ByteStrings.parseBytes(strVerification);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				throw new NumberFormatException("Invalid key str");
			}
		} else {
			if (promptPassword()) {
				strKey = getStringValue(keyStr);
				strVerification = getStringValue(verificationStr);
				try {
					key = ByteStrings.parseBytes(strKey);
					verification = ByteStrings.parseBytes(strVerification);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					throw new NumberFormatException("Invalid key str");
				}
			} else {
				return null;
			}
		}

		// The machine ID's bytes are the decryption key. A key stored on one machine therefore
		// does not decrypt on another, and the password path is needed there.
		backupDriveUUID = SystemInfo.getMachineId().getBytes();

		enKey = CipherUtil.decrypt(backupDriveUUID, key);
		if (enKey != null) {
			byte[] hashedKey = CipherUtil.digest(enKey);
			// Only the first 4 digest bytes are compared, and the digest must be 32 bytes long.
			// Any other length counts as a mismatch and leads to the password prompt.
			if (hashedKey != null
				&& hashedKey.length == 32
				&& hashedKey[0] == verification[0]
				&& hashedKey[1] == verification[1]
				&& hashedKey[2] == verification[2]
				&& hashedKey[3] == verification[3]) {
				hasKey = true;
			}
		}

		if (!hasKey) {
			if (!promptPassword()) {
				return null;
			}
			strKey = getStringValue(keyStr);
			key = null;
			try {
				key = ByteStrings.parseBytes(strKey);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				throw new NumberFormatException("Invalid key str");
			}
			// The key read after the second prompt is returned without another verification check.
			enKey = CipherUtil.decrypt(backupDriveUUID, key);
		}
		return enKey;
	}

	/**
	 * Check that files can be restored: the encryption key is at hand, after asking the user for the password
	 * if need be.
	 */
	public static boolean canRestore() {
		return getSecurityKey() != null;
	}

	/**
	 * Prompt for password entry.
	 */
	public static boolean promptPassword() {
		return showPasswordDialog(false);
	}

	/**
	 * Show password dialog.
	 */
	public static boolean showPasswordDialog(boolean changePassword) {
		// With "-b", the main window is brought up first so the password dialog has a visible
		// owner.
		if (getBackupOnLaunch()) {
			checkConfigurationAndStart();
		}
		PasswordDialog dialog = new PasswordDialog(getMainWindow(), changePassword);
		int opResult = dialog.showDialog();
		// Result 1 means the dialog was confirmed. Either a key was loaded directly, which is
		// stored under the machine ID, or a password was entered and goes through
		// recoverSecurityKey. recoverSecurityKey shows its own error on a wrong password, and true
		// is still returned here.
		if (opResult == 1) {
			if (dialog.isKeyLoaded()) {
				storeSecurityKey(dialog.getKeyBytes());
				return true;
			} else {
				char[] pwd = dialog.getPassword();
				if (pwd == null) {
					return false;
				}
				recoverSecurityKey(pwd);
				return true;
			}
		}
		return false;
	}


	/**
	 * Generate a new security key and store it, protected by the machine ID and by the password.
	 */
	public static void storeNewPassword(char[] password) {
		// Creates a random 32-byte key and stores it twice. One copy is encrypted with the machine
		// ID ("backup.security.key"). The other is encrypted with a 32-byte key derived from the
		// password ("backup.security.password_encrypted_key"). The 16-byte salt goes to
		// "backup.security.key_iv", and the first 4 digest bytes of the plain key go to
		// "backup.security.verification".
		byte[] enKey = null;
		byte[] backupDriveUUID = null;
		byte[] salt = null;

		byte[] pwdBytes = ByteStrings.charsToBytes(password);
		salt = new byte[16];
		SecureRandom rand = new SecureRandom();
		rand.nextBytes(salt);
		// The salt follows the password bytes. For a 5-byte password the input is 21 bytes: bytes
		// 0 to 4 hold the password and bytes 5 to 20 hold the salt. recoverSecurityKey and
		// verifyPassword must build the input in the same order.
		byte[] saltedPwdBytes = new byte[pwdBytes.length + 16];
		for (int i = 0; i < pwdBytes.length; i++) {
			saltedPwdBytes[i] = pwdBytes[i];
		}
		for (int i = 0; i < 16; i++) {
			saltedPwdBytes[pwdBytes.length + i] = salt[i];
		}
		SHA512Digest digestAlgo = new SHA512Digest();
		KDF2BytesGenerator gen = new KDF2BytesGenerator(digestAlgo);
		byte[] keyPwdBytes2 = new byte[32];
		// KDF2 over SHA-512 with no IV, cut to 32 bytes. The same parameters are repeated in
		// recoverSecurityKey and verifyPassword, so a change here must be made in all three.
		gen.init(new KDFParameters(saltedPwdBytes, null));
		gen.generateBytes(keyPwdBytes2, 0, 32);

		byte[] keyBytes = new byte[32];
		rand.nextBytes(keyBytes);
		backupDriveUUID = SystemInfo.getMachineId().getBytes();

		enKey = CipherUtil.encrypt(backupDriveUUID, keyBytes);
		byte[] sha256one = CipherUtil.digest(keyBytes);

		byte[] verification = new byte[4];
		verification[0] = sha256one[0];
		verification[1] = sha256one[1];
		verification[2] = sha256one[2];
		verification[3] = sha256one[3];

		byte[] enKey2 = CipherUtil.encrypt(keyPwdBytes2, keyBytes);
		setStringValue("backup.security.key", ByteStrings.toHexString(enKey));
		setStringValue("backup.security.verification", ByteStrings.toHexString(verification));
		setStringValue("backup.security.key_iv", ByteStrings.toHexString(salt));
		setStringValue("backup.security.password_encrypted_key", ByteStrings.toHexString(enKey2));
	}

	/**
	 * Recover the stored security key with the password.
	 */
	public static void recoverSecurityKey(char[] password) {
		// Derives the password key from the stored salt and decrypts the password-encrypted copy
		// of the key. If its 4 verification bytes match, the key is encrypted again with this
		// machine's ID. This is how the key is taken to a machine with a different ID. On a
		// mismatch, only an error dialog is shown and the settings are left unchanged.
		byte[] enKey = null;
		byte[] decodedKey = null;
		String keyStr = null;
		String verificationStr = null;
		String saltedSHAStr = null;

		keyStr = getStringValue("backup.security.key_iv");
		verificationStr = getStringValue("backup.security.verification");
		saltedSHAStr = getStringValue("backup.security.password_encrypted_key");
		byte[] verification = ByteStrings.parseBytes(verificationStr);
		byte[] salt = ByteStrings.parseBytes(keyStr);
		byte[] pwdIn = ByteStrings.charsToBytes(password);
		byte[] saltedPwdIn = new byte[pwdIn.length + 16];
		for (int i = 0; i < pwdIn.length; i++) {
			saltedPwdIn[i] = pwdIn[i];
		}
		for (int i = 0; i < 16; i++) {
			// Reads exactly 16 salt bytes. A "key_iv" setting shorter than 16 bytes throws
			// ArrayIndexOutOfBoundsException here.
			saltedPwdIn[pwdIn.length + i] = salt[i];
		}
		SHA512Digest digestAlgo = new SHA512Digest();
		KDF2BytesGenerator gen = new KDF2BytesGenerator(digestAlgo);
		byte[] keyPwdBytes2 = new byte[32];
		gen.init(new KDFParameters(saltedPwdIn, null));
		gen.generateBytes(keyPwdBytes2, 0, 32);

		boolean matching = false;
		byte[] enKey2 = ByteStrings.parseBytes(saltedSHAStr);
		decodedKey = CipherUtil.decrypt(keyPwdBytes2, enKey2);
		byte[] verification2 = new byte[4];
		if (decodedKey != null) {
			byte[] hashedKey = CipherUtil.digest(decodedKey);
			if (hashedKey != null && hashedKey.length == 32) {
				verification2[0] = hashedKey[0];
				verification2[1] = hashedKey[1];
				verification2[2] = hashedKey[2];
				verification2[3] = hashedKey[3];
				if (verification[0] == verification2[0]
					&& verification[1] == verification2[1]
					&& verification[2] == verification2[2]
					&& verification[3] == verification2[3]) {
					matching = true;
				}
			}
		}

		if (matching) {
			byte[] backupDriveUUID = SystemInfo.getMachineId().getBytes();
			enKey = CipherUtil.encrypt(backupDriveUUID, decodedKey);

			// The verification and password-encrypted values written here equal what was read.
			// Only the machine-ID copy actually changes.
			setStringValue("backup.security.key", ByteStrings.toHexString(enKey));
			setStringValue("backup.security.verification", ByteStrings.toHexString(verification2));
			setStringValue("backup.security.password_encrypted_key", ByteStrings.toHexString(enKey2));
		} else {
			System.err.println("Key generation failed.");
			JOptionPane.showMessageDialog(
				getMainWindow(),
				LocalizedStrings.localize("key_generation_failed"),
				LocalizedStrings.localize("key_generation"),
				JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Store security key.
	 */
	public static void storeSecurityKey(byte[] keyBytes) {
		byte[] enKey;
		byte[] backupDriveUUID;
		backupDriveUUID = SystemInfo.getMachineId().getBytes();
		enKey = CipherUtil.encrypt(backupDriveUUID, keyBytes);
		setStringValue("backup.security.key", ByteStrings.toHexString(enKey));
	}

	/**
	 * Verify password.
	 */
	public static boolean verifyPassword(char[] password, String saltStr, String verificationStr, String keyStr) {
		// Checks a password against explicit salt, verification and encrypted-key strings, without
		// touching the settings. The result is false when the salt or verification is null, or
		// when decryption or the 4-byte check fails.
		byte[] decodedKey = null;
		if(saltStr==null || verificationStr==null) {
			return false;
		}
		byte[] pwdIn = ByteStrings.charsToBytes(password);
		byte[] verification = ByteStrings.parseBytes(verificationStr);
		byte[] salt = ByteStrings.parseBytes(saltStr);
		byte[] saltedPwdIn = new byte[pwdIn.length + 16];
		for (int i = 0; i < pwdIn.length; i++) {
			saltedPwdIn[i] = pwdIn[i];
		}
		for (int i = 0; i < 16; i++) {
			saltedPwdIn[pwdIn.length + i] = salt[i];
		}
		SHA512Digest digestAlgo = new SHA512Digest();
		KDF2BytesGenerator gen = new KDF2BytesGenerator(digestAlgo);
		byte[] keyPwdBytes2 = new byte[32];
		gen.init(new KDFParameters(saltedPwdIn, null));
		gen.generateBytes(keyPwdBytes2, 0, 32);
		byte[] enKey2 = ByteStrings.parseBytes(keyStr);
		decodedKey = CipherUtil.decrypt(keyPwdBytes2, enKey2);
		
		boolean matching = false;
		if (decodedKey != null) {
			byte[] hashedKey = CipherUtil.digest(decodedKey);
			if (hashedKey != null && hashedKey.length == 32) {
				byte[] verification2 = new byte[4];
				verification2[0] = hashedKey[0];
				verification2[1] = hashedKey[1];
				verification2[2] = hashedKey[2];
				verification2[3] = hashedKey[3];
				if (verification[0] == verification2[0]
					&& verification[1] == verification2[1]
					&& verification[2] == verification2[2]
					&& verification[3] == verification2[3]) {
					matching = true;
				}
			}
		}
		return matching;
	}

	/**
	 * Check if password is correct.
	 */
	public static boolean checkPassword(char[] pwd) {
		if(pwd==null) {
			return false;
		}
		return verifyPassword(pwd, getStringValue("backup.security.key_iv"), getStringValue("backup.security.verification"), getStringValue("backup.security.password_encrypted_key"));
	}

	/**
	 * Calculate time for next backup
	 */
	public static long computeNextBackupTime() {
		// Returns the next scheduled backup time in milliseconds and stores it along with a
		// display string. The value is -1 when "schedule.autoschedule" is off. If no checked
		// weekday gives a time after now, the last computed candidate (or now) is stored.
		long nextBackupTime = System.currentTimeMillis();
		long now = System.currentTimeMillis();
		if (getBooleanValue("schedule.autoschedule")) {
			Calendar next = Calendar.getInstance();
			int adj = 1;
			int timeIndex = 0;
			int day = next.get(Calendar.DAY_OF_WEEK);
			// Maps Calendar's weekday constants to 0 = Sunday through 6 = Saturday, the index
			// order of checked[].
			switch (day) {
				case Calendar.SUNDAY :
					day = 0;
					break;
				case Calendar.MONDAY :
					day = 1;
					break;
				case Calendar.TUESDAY :
					day = 2;
					break;
				case Calendar.WEDNESDAY :
					day = 3;
					break;
				case Calendar.THURSDAY :
					day = 4;
					break;
				case Calendar.FRIDAY :
					day = 5;
					break;
				case Calendar.SATURDAY :
					day = 6;
					break;
			}
			boolean[] checked = new boolean[7];
			for (int i = 0; i < 7; i++) {
				checked[i] = false;
			}
			checked[0] = getBooleanValue("schedule.sunday");
			checked[1] = getBooleanValue("schedule.monday");
			checked[2] = getBooleanValue("schedule.tuesday");
			checked[3] = getBooleanValue("schedule.wednesday");
			checked[4] = getBooleanValue("schedule.thursday");
			checked[5] = getBooleanValue("schedule.friday");
			checked[6] = getBooleanValue("schedule.saturday");
			boolean autoTime = getBooleanValue("schedule.auto_start_time");
			try {
				timeIndex = getIntValue("schedule.timeindex");
			} catch (NumberFormatException e) {
			}
			// Eight steps: today, then the following weekdays, with today's weekday tried again at
			// the end. A time already past today can then be found a week later. The loop stops at
			// the first candidate later than now.
			for (int i = 0; i < 8; i++) {
				if (checked[day]) {
					next.add(Calendar.DATE, i);
					if (autoTime) {
						long lastBackupTime = getLastBackupTime();
						if (lastBackupTime > 0) {
							Calendar last = Calendar.getInstance();
							last.setTimeInMillis(lastBackupTime);
							// The date compared is the day of the month. On the day of the last
							// backup, no time is computed.
							if (next.get(Calendar.DATE) != last.get(Calendar.DATE)) {
								next.set(Calendar.HOUR_OF_DAY, last.get(Calendar.HOUR_OF_DAY));
								next.set(Calendar.MINUTE, last.get(Calendar.MINUTE));
								next.set(Calendar.SECOND, last.get(Calendar.SECOND));
								next.set(Calendar.MILLISECOND, 0);
								// Randomize within two hours of the last backup time of day
								nextBackupTime =
									next.getTimeInMillis()
										+ ((int) Math.round(Math.random() * (1000 * 60 * 60 * 4))
											- 1000 * 60 * 60 * 2);
								if (nextBackupTime > now) {
									break;
								}
							}
						} else {
							// Math.round can yield 24 hours, 60 minutes, 60 seconds or 1000 ms.
							// The lenient Calendar carries such values into the next unit.
							next.set(Calendar.HOUR_OF_DAY, (int) Math.round(Math.random() * 24));
							next.set(Calendar.MINUTE, (int) Math.round(Math.random() * 60));
							next.set(Calendar.SECOND, (int) Math.round(Math.random() * 60));
							next.set(Calendar.MILLISECOND, (int) Math.round(Math.random() * 1000));
							nextBackupTime = next.getTimeInMillis();
							if (nextBackupTime > now) {
								break;
							}
						}
					} else {
						// The time index counts half hours from midnight. Example: 19 gives hour 9
						// and minute 30, which is 09:30.
						next.set(Calendar.HOUR_OF_DAY, timeIndex / 2);
						next.set(Calendar.MINUTE, ((timeIndex % 2) * 30));
						next.set(Calendar.SECOND, 0);
						next.set(Calendar.MILLISECOND, 0);
						nextBackupTime = next.getTimeInMillis();
						getLastBackupTime();
						if (nextBackupTime > now) {
							break;
						}
					}
				}
				day += adj;
				if (day > 6) {
					day = 0;
				}
			}
		} else {
			nextBackupTime = -1;
		}
		// Persisted so that getNextBackupTime reads the same value later.
		setLongValue("schedule.next_backup_time", nextBackupTime);
		setStringValue("schedule.next_backup_time_display", Clock.formatTime(nextBackupTime));
		return nextBackupTime;
	}

	/**
	 * Schedule a backup task.
	 */
	public static void scheduleNextBackup() {
		// Requires statusReporter, which main creates during startup.
		long nextBackupTime = computeNextBackupTime();
		statusReporter.sendNextBackupTime(nextBackupTime);
	}

	/**
	 * Schedule time for next backup.
	 */
	public static void scheduleBackupAt(long time) {
		setLongValue("schedule.next_backup_time", time);
		setStringValue("schedule.next_backup_time_display", Clock.formatTime(time));
		statusReporter.sendNextBackupTime(time);
	}

	/**
	 * Get last backup time.
	 */
	public static long getLastBackupTime() {
		long time = -1;
		try {
			time = getLongValue("schedule.last_backup_time");
		} catch (NumberFormatException e) {
		}
		return time;
	}

	/**
	 * Set last backup time.
	 */
	public static void setLastBackupTime(long time) {
		setLongValue("schedule.last_backup_time", time);
	}

	/**
	 * Get next backup time.
	 */
	public static long getNextBackupTime() {
		long time = -1;
		try {
			time = getLongValue("schedule.next_backup_time");
		} catch (NumberFormatException e) {
		}
		return time;
	}

	/**
	 * Send backup status and its message to the status reporter.
	 */
	public static void showStatus(int i) {
		statusReporter.sendStatus(i);
		switch (i) {
			case 0 :
				break;
			case 2 :
				statusReporter.sendStatusMessage(LocalizedStrings.localize("longcube_backup_is_backing_up_your_files"));
				break;
			case 3 :
				statusReporter.sendStatusMessage(LocalizedStrings.localize("longcube_backup_is_restoring_your_files"));
				break;
			case 4 :
				statusReporter.sendStatusMessage(
					LocalizedStrings.localize("longcube_backup_is_loading_backup_records"));
				break;
			case 5 :
				statusReporter.sendStatusMessage(LocalizedStrings.localize("longcube_backup_has_error"));
				break;
			default :
				statusReporter.sendStatusMessage(LocalizedStrings.localize("no_history_records"));
				break;
		}
	}

	public static void setStatusText(String s) {
		statusReporter.sendStatusMessage(s);
	}

	public static void addListener(BackupChangeListener listener) {
		if (!listeners.contains(listener)) {
			// A listener is kept only once. Listeners are called in the order they were added.
			listeners.add(listener);
		}
	}

	public static void removeListener(BackupChangeListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	public static void notifyListeners(BackupEvent event) {
		for (int i = 0; i < listeners.size(); i++) {
			BackupChangeListener listener = (BackupChangeListener)listeners.get(i);
			listener.onBackupChanged(event);
		}
	}

	public static void prepareStartup() {
	}

	/**
	 * Create an empty ".backup_running" file indicating backup is running.
	 */
	public static boolean createRunningMarker() {
		File file = new File(runningMarkerPath);
		boolean result = false;
		try {
			result = file.createNewFile();
		} catch (IOException e) {
		}
		return result;
	}
	
	
	public static synchronized boolean hasPendingFile() {
		File pendingFile = new File(pendingFilePath);
		if(pendingFile.exists()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Each pending entry is one line, line1 and line2 joined by a tab. removePendingEntry matches
	 * against the same form.
	 */
	public static synchronized boolean appendPendingEntry(String line1, String line2) {
		File file = new File(pendingFilePath);
		FileWriter writer = null;
		try {
			writer = new FileWriter(file, true);
			writer.write(line1+"\t"+line2+"\n");
			// Closing inside try and then clearing the reference keeps the finally block from
			// closing the writer twice.
			writer.close();
			writer = null;
		} catch (IOException e) {
			FileUtil.closeQuietly(writer);
			return false;
		} finally {
			FileUtil.closeQuietly(writer);
		}
		return true;
	}
	
	/**
	 * Rewrites the pending file with only the entries not selected. The file is deleted when none
	 * is left, so its presence alone means pending work (hasPendingFile).
	 */
	public static synchronized boolean writePendingEntries(BackupEntry[] entrySet) {
		File file = new File(pendingFilePath);
		FileWriter writer = null;
		int count = 0;
		try {
			writer = new FileWriter(file, false);
			for(int i=0; i<entrySet.length; i++) {
				if(entrySet[i]!=null && !entrySet[i].isSelected()) {
					writer.write(entrySet[i].toLine());
					count++;
				}
				
			}
			writer.close();
			writer = null;
			if(count==0) {
				file.delete();
			}
		} catch (IOException e) {
			FileUtil.closeQuietly(writer);
			return false;
		} finally {
			FileUtil.closeQuietly(writer);
		}
		return true;
	}
	
	/**
	 * Returns null when the file is missing, empty or unreadable.
	 */
	public static synchronized BackupEntry[] readPendingEntries() {
		File file = new File(pendingFilePath);
		if(!file.exists()) {
			return null;
		}
		try {
		String[] lines = FileUtil.readLines(file);
		if(lines!=null && lines.length>0) {
			BackupEntry[] entries = new BackupEntry[lines.length];
			for(int i=0; i<lines.length; i++) {
				entries[i] = BackupEntry.parse(lines[i]);
			}
			return entries;
		}
		} catch(IOException e) {
		}
		return null;
	}
	
	/**
	 * Drops every line equal to the entry, duplicates included, and deletes the file when that one
	 * line was all it held. A missing file counts as success.
	 */
	public static synchronized boolean removePendingEntry(String line1, String line2) {
		File file = new File(pendingFilePath);
		FileWriter writer = null;
		if(!file.exists()) {
			return true;
		}
		try {
			String backupEntryLine = line1+"\t"+line2;
			String[] lines = FileUtil.readLines(file);
			if(lines==null || lines.length==0) {
				file.delete();
				return true;
			}
			if(lines.length==1 && lines[0].equals(backupEntryLine)) {
				file.delete();
				return true;
			}
			writer = new FileWriter(file, false);
			for(int i=0; i<lines.length; i++) {
				if(!lines[i].equals(backupEntryLine)) {
					writer.write(lines[i]+"\n");
				}
			}
			writer.close();
			writer = null;
		} catch (IOException e) {
			FileUtil.closeQuietly(writer);
			return false;
		} finally {
			FileUtil.closeQuietly(writer);
		}
		return true;
	}

	/**
	 * Before a backup: delete the files in the destination that an interrupted backup left half written (the
	 * entries still in ".pending_file"). Nothing is done while the destination is not connected.
	 */
	public static synchronized void prepareFileInfo() {
		BackupEntry[] entries = readPendingEntries();
		String destination = getBackupDestination();
		if (entries == null || destination == null || destination.length() == 0) {
			return;
		}
		File backupFolder = new File(destination, "LongCube_backup");
		// With the destination not connected, the pending file stays unchanged.
		if (!backupFolder.isDirectory()) {
			return;
		}
		for (int i = 0; i < entries.length; i++) {
			if (entries[i] != null) {
				File file = new File(new File(backupFolder, entries[i].getName()), entries[i].getPath());
				// An entry is selected when its half-written file is gone or was deleted.
				// writePendingEntries then keeps only the files that could not be deleted, for the
				// next backup.
				entries[i].setSelected(!file.exists() || file.delete());
			}
		}
		writePendingEntries(entries);
	}

	/**
	 * Before a backup: create the local folder that keeps the copies of the destination's backup information.
	 */
	public static void prepareFolderInfo() {
		String destinationId = getBackupDestinationId();
		if (destinationId != null && destinationId.length() > 0) {
			new File(BackupConstants.secondaryInfoDirectory, destinationId).mkdirs();
		}
	}

	/**
	 * Delete ".backup_running" file indicating backup has finished.
	 */
	public static boolean deleteRunningMarker() {
		File file = new File(runningMarkerPath);
		// A missing marker counts as deleted.
		boolean result = true;
		if (file.exists()) {
			result = file.delete();
		}
		return result;
	}

	/**
	 * Check if ".backup_running" exists.
	 */
	public static boolean isBackupRunning() {
		return new File(runningMarkerPath).exists();
	}

	/**
	 * Mark backup reports still shown as "in progress" as interrupted.
	 */
	private static boolean markInterruptedReports() {
		// Backup entries (type 1) still at outcome 1 are set to outcome 4 and saved. The return
		// value tells whether any entry was changed.
		BackupLogStore log = getHistoryLog();
		BackupLogEntry[] entries = log.getEntries();
		boolean hasReports = false;
		if (entries != null && entries.length > 0) {
			for (int i = 0; i < entries.length; i++) {
				if (entries[i].getType() == 1
					&& entries[i].getOutcome() == 1) {
					entries[i].setOutcome(4);
					log.updateEntry(entries[i]);
					hasReports = true;
				}
			}
		}
		return hasReports;
	}

	/**
	 * Creates a ".storage_inaccessible" file holding the backup destination and its ID.
	 */
	public static boolean createStorageInaccessibleMarker() {
		File file = new File(storageInaccessiblePath);
		boolean result = false;
		try {
			// The return value tells whether the file was newly created. The destination and its
			// ID are written either way.
			result = file.createNewFile();
			FileUtil.writeLines(file, new String[] { getBackupDestination(), getBackupDestinationId()});
		} catch (IOException e) {
		}
		return result;
	}

	/**
	 * Checks if ".storage_inaccessible" file exists.
	 */
	public static boolean hasStorageInaccessibleMarker() {
		return new File(storageInaccessiblePath).exists();
	}

	public static String[] readStorageInaccessibleMarker() {
		File accessibleMarker = new File(storageInaccessiblePath);
		if (accessibleMarker.exists()) {
			try {
				return FileUtil.readLines(accessibleMarker);
			} catch (IOException e) {
			}
		}
		return null;
	}

	/**
	 * Delete ".storage_inaccessible" file.
	 */
	public static boolean deleteStorageInaccessibleMarker() {
		File file = new File(storageInaccessiblePath);
		boolean result = true;
		if (file.exists()) {
			result = file.delete();
		}
		return result;
	}

	/**
	 * Runs only once, guarded by shutdownStarted. exit() and the shutdown hook both call it, and
	 * System.exit in exit() triggers the hook again. Caches are saved first, then a running backup
	 * is cancelled every 100 ms until it stops, and the storage is closed last.
	 */
	public static void onShutdown() {
		if (!shutdownStarted) {
			shutdownStarted = true;
			clearFileStatusCaches();
			BackupTask task = getBackupTask();
			if (task != null) {
				while (task.isRunning()) {
					task.cancel();
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}
			closeStorage();
		}
	}

	/**
	 * Mark that the program is about to exit: no new backup is started from then on.
	 */
	public static void setExiting(boolean value) {
		exiting = value;
	}

	/**
	 * Save and close everything and end the program (after a backup run without window, "-b").
	 */
	public static void exit() {
		// Exiting is set before shutdown so that no backup check started meanwhile begins a new
		// backup.
		setExiting(true);
		onShutdown();
		System.exit(0);
	}

	public static synchronized boolean hasStorageCopyRequests() {
		return storageCopyRequests != null && storageCopyRequests.length > 0;
	}

	/**
	 * Requests to copy a backup to another storage during the next backup; the backup marks each done.
	 */
	public static synchronized StorageCopyRequest[] getStorageCopyRequests() {
		return storageCopyRequests;
	}

	public static synchronized void setStorageCopyRequests(StorageCopyRequest[] requests) {
		storageCopyRequests = requests;
	}

	/**
	 * Also clears the destination and its ID, so the setup wizard starts without a destination.
	 */
	public static void clearSecuritySettings() {
		setStringValue("backup.security.key", "");
		setStringValue("backup.security.verification", "");
		setStringValue("backup.security.key_iv", "");
		setStringValue("backup.security.password_encrypted_key", "");
		setStringValue("backup.destination", "");
		setStringValue("backup.destination_id", "");
	}

	/**
	 * Set default settings.
	 */
	public static void setDefaultSettings() {
		setBooleanValue("restore.include_deleted_files", true);
		setBooleanValue("restore.options.backup_original_file_before_overwrite", true);
		setIntValue("backup.version.max_number", 1000000);
		setIntValue("log.num_max_entries", 30);
		setBooleanValue("backup.scan_computer_using_advanced_rules", true);
		setBooleanValue("backup.delete_files_not_in_backup_set_from_destination", false);
		setStringValue("backup.delete_files_not_in_backup_set_from_destination.interval", "MONTHLY");
		setBooleanValue("backup.diagnostics.enabled", true);
		setStringValue("backup.diagnostics.interval", "MONTHLY");
		setLongValue("backup.diagnostics.run_time", System.currentTimeMillis());
		setIntValue("backup.mouse_detector.sleep_time_index", 2);
		setIntValue("restore.mouse_detector.sleep_time_index", 2);
	}

	public static void initializeExclusionRules() {
		RuleManager rules = getExclusionRules();
		// Temp files.
		String[] extensions = new String[] {"temp", "tmp", "temporary", "temporary internet files", "recycler", "system volume information", "hiberfil.sys", "pagefile.sys", "swapfile.sys", "Cache", "lockfile", "MachineKeys"};
		rules.updateFilterRule(true, 1, "File Exclusion Rule 1", 2, 0, extensions, true, true, false);
		// Temp files.
		extensions = new String[] {"~"};
		rules.updateFilterRule(true, 2, "File Exclusion Rule 2", 2, 1, extensions, true, true, false);
		// Temp files.
		extensions = new String[] {"recycle.bin", "~", ".temporary", ".tmp", ".temp"};
		rules.updateFilterRule(true, 3, "File Exclusion Rule 3", 2, 2, extensions, true, true, false);
		// Document files.
		extensions = new String[] {".DOCX", ".DOTX", ".DOCM", ".DOTM",
			".PPTX", ".POTX", ".PPSX", ".PPAM", ".PPTM THMX", ".POTM", ".POT", ".PPSM", ".PPA", ".XPS",
			".XLSX", ".XLSM", ".XLSB XLTX", ".XLTM", ".XLT", ".PRM", ".XLAM", ".XLA",
			".VDX", ".VSX", ".VST", ".VTX", ".DWG", ".DXF", ".MPT", ".CDT",
			".CPT", ".CSV", ".DBF", ".DOC", ".DOT", ".DWG", ".INDD", ".INDT",
			".MPP", ".MST", ".PAT", ".PDF", ".PMD", ".PPS", ".PPT", ".PUB",
			".QPW", ".QXD", ".QXT", ".RTF", ".SCX", ".SHW", ".SXD", ".SXI",
			".SXW", ".VSD", ".WCM", ".WKS", ".WPD", ".WPG", ".WPS", ".WPT",
			".XLS"};
		rules.updateFilterRule(false, 4, "Document Files", 1, 2, extensions, true, false, false);
		// Email files.
		extensions = new String[] {".DBX", ".EML", ".MSG", ".OFT", ".PBX", ".PST", ".WAB"};
		rules.updateFilterRule(false, 5, "E-mail Files", 1, 2, extensions, true, false, false);
		// Financial files.
		extensions = new String[] {
			"BK0", ".BK1", ".BK2", ".BK3", ".BK4", ".BK5", ".BK8", ".CSV",
			".D04", ".D05", ".MBF", ".MNY", ".QEL", ".OFC", ".Q00", ".Q01",
			".Q02", ".Q03", ".Q04", ".Q05", ".Q98", ".QBA", ".QBB", ".QBI",
			".QBW", ".QBX", ".QDB", ".QDF", ".QDT", ".QIF", ".QPH", ".T01",
			".T02", ".T03", ".T04", ".T05", ".TA0", ".TA1", ".TA2", ".TA3",
			".TA4", ".TA5", ".TA8", ".TA9", ".TAX"};
		rules.updateFilterRule(false, 6, "Financial Files", 1, 2, extensions, true, false, false);
		// Picture files.
		extensions = new String[] {".AI", ".AIT", ".ANI", ".ART", ".ATT",
			".B3D", ".BMP", ".CAM", ".CAN", ".CDR", ".CGM", ".CIN",
			".CLP", ".CMT", ".CR2", ".CRW", ".CUR", ".DCM", ".DCR",
			".DCX", ".DDS", ".DIB", ".DJVU", ".DRW", ".DRZ", ".DXF", ".EMF",
			".EPFS", ".EPS", ".FAX", ".FCX", ".FI", ".FMF", ".FPX", ".FTF", ".FXO", ".FXS",
			".G3", ".G3N", ".GIF", ".GMF", ".GRB", ".GRO", ".GSM", ".HPI", ".ICB", ".ICL",
			".ICO", ".ILBM", ".IMG", ".IW44", ".J6I", ".JFIF", ".JPE", ".JPEG",
			".JPG", ".K25", ".KDC", ".KQP", ".LBM", ".LWI", ".MAC", ".MACP",
			".MPNT", ".MIX", ".MSP", ".MNG", ".NOS", ".NEF", ".MRW", 
			".NCR", ".NCY", ".NGG", ".NLM", ".NOL", ".ORF",
			".PAINT", ".PCD", ".PCT", ".PCX", ".PEF", ".PHP", ".PICT", ".PMG",
			".PMP", ".PNG", ".PNM", ".PNT", ".PNTG", ".PP4", ".PP5", ".PPM",
			".PS", ".PSD", ".PSP", ".PSPIMAGE", ".QTI", ".GTIF", ".RAF",
			".RAW", ".RGB", ".RLE", ".RPPM", ".SCI", ".SGI", ".SRF", ".SVG",
			".SVG2", ".TARGA", ".TGA", ".THM", ".TIF", ".TIFF", ".VDA", ".VST", ".WMF"};
		rules.updateFilterRule(false, 7, "Picture Files", 1, 2, extensions, true, false, false);
		// Video files.
		extensions = new String[] {".3G2", ".3GP", ".3GP2", ".3GPP",
			".AMC", ".ASF", ".AVI", ".CDDA", ".DIF", ".DV",
			".DVR-MS", ".FLC", ".FL!", ".IVF", ".M15", ".M1V", ".M2V", ".M4E",
			".M4V", ".M75", ".MLV", ".MOV", ".MP2V", ".MP4",
			".MPE", ".MPEG", ".MPG", ".MPM", ".MPS", ".MPV2",
			".MSWMM", ".NSV", ".QT", ".QTL", ".QTS", ".RM",
			".RMVB", ".RTS", ".RTSP", ".RV", ".SDV", ".SWF", ".VFW", ".WM", ".WMD", ".WMV",
			".WMZ", ".WVX"};
		rules.updateFilterRule(false, 8, "Video Files", 1, 2, extensions, true, false, false);
		// Music Files
		extensions = new String[] {".669", ".AAC", ".ACP", ".AIF", ".AIFF",
			".AIFC", ".AMF", ".AMR", ".APL", ".ASX", ".ATRAC", ".AU",
			".BWF", ".CDA", ".FAR", ".FLAC", ".IT", ".ITZ", ".KAR", ".M3U",
			".M3URL", ".M4A", ".M4B", ".M4P", ".MDZ", ".MID", ".MIDI", ".MIZ", ".MOD",
			".MP1", ".MP2", ".MP3", ".MPGA", ".MTM", ".NSA", ".NST", ".OGG", ".OKT", ".PLS",
			".PTM", ".QCP", ".RA", ".RMI", ".RP", ".RPL", ".RT", ".S3M",
			".S3Z", ".SD2", ".SDP", ".SHN", ".SMF",
			".SMI", ".SMIL", ".SML", ".SND", ".SSM", ".STM", ".STZ", ".VOC", ".ULT", ".ULW", ".WAV",
			".WAX", ".WMA", ".WMX", ".WPL", ".XM", ".XMZ", ".XPL"};
		rules.updateFilterRule(false, 9, "Music Files", 1, 2, extensions, true, false, false);

		rules.updateFolderRule(20, "Exclude LongCube backup data files", 2, AppConfig.getBackupDir());
		rules.updateFolderRule(30, "Exclude Windows files", 2, "C:\\Windows");
		rules.updateFolderRule(31, "Exclude Program Files in C Drive", 2, "C:\\Program Files");
		rules.updateFolderRule(32, "Exclude Program Files (x86) in C Drive", 2, "C:\\Program Files (x86)");
		rules.updateFolderRule(33, "Exclude Program Files in D Drive", 2, "D:\\Program Files");
		rules.updateFolderRule(34, "Exclude Program Files (x86) in D Drive", 2, "D:\\Program Files (x86)");
		// Apply changes to the storage.
		rules.saveIfDirty();
	}

	/**
	 * Get value of backupInfoLoading.
	 */
	public static boolean getBackupInfoLoading() {
		return backupInfoLoading;
	}

	/**
	 * Set value of backupInfoLoading
	 */
	public static void setBackupInfoLoading(boolean value) {
		backupInfoLoading = value;
	}

	/**
	 * Start loading backup information from backup destination.
	 */
	public static void loadBackupInfoFromDestination() {
		if (getBackupInfoLoading()) {
			return;
		}
		StorageBackend[] selected = null;
		// One-shot request: the flag is cleared before loading, so each request loads the open
		// storage only once.
		if (getBooleanValue("restore.to_load_backup_info_from_destination_ok")) {
			selected = new StorageBackend[1];
			selected[0] = storage;
			setBooleanValue("restore.to_load_backup_info_from_destination_ok", false);
		}
		if (selected != null) {
			restoreLoadTask = new RestoreLoaderThread(selected);
			// backupInfoLoading stays true until setBackupInfoLoading(false) is called. Until
			// then, runBackupCheck only reports status 4.
			setBackupInfoLoading(true);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Started on the event thread by a later invokeLater.
					restoreLoadTask.start();
				}
			});
		}
	}

	/**
	 * Show a modal dialog centered on the main window.
	 */
	public static void showModalDialog(BackupSelectionPanel backupSelection) {
		ControlCenterFrame mainFrame = getMainWindow();
		UserFilesDialog dialog = new UserFilesDialog(mainFrame, backupSelection);
		Dimension size = dialog.getPreferredSize();
		Dimension mainSize = mainFrame.getSize();
		Point mainLoc = mainFrame.getLocation();
		// Center it on the main window
		int x = (mainSize.width - size.width) / 2 + mainLoc.x;
		int y = (mainSize.height - size.height) / 2 + mainLoc.y;
		// Corrections in case it is off screen
		if (x < 0) {
			x = 0;
		}
		if (y < 0) {
			y = 0;
		}
		dialog.setLocation(x, y);
		dialog.setModal(true);
		dialog.pack();
		dialog.setVisible(true);
	}

	/**
	 * Show a modal dialog centered on the window that holds the given component.
	 */
	public static void showModalDialogOver(JComponent comp, BackupSelectionPanel backupSelection) {
		UserFilesDialog dialog = new UserFilesDialog(comp, backupSelection);
		Dimension size = dialog.getPreferredSize();
		Dimension mainSize = SwingUtilities.getRoot(comp).getSize();
		Point mainLoc = SwingUtilities.getRoot(comp).getLocation();
		// Center it on the root window
		int x = (mainSize.width - size.width) / 2 + mainLoc.x;
		int y = (mainSize.height - size.height) / 2 + mainLoc.y;
		// Corrections in case it is off screen
		if (x < 0) {
			x = 0;
		}
		if (y < 0) {
			y = 0;
		}
		dialog.setLocation(x, y);
		dialog.setModal(true);
		dialog.pack();
		dialog.setVisible(true);
	}

	/**
	 * Get logical time.
	 */
	public static long getLogicalTime() {
		// Stays -1 when the setting is missing or unreadable.
		if (logicalTime == -1) {
			try {
				logicalTime = getLongValue("backup.logical_time");
			} catch (NumberFormatException e) {
			}
		}
		return logicalTime;
	}

	/**
	 * Set current logical time.
	 */
	public static void setLogicalTime(long t) {
		logicalTime = t; 
		try {
			setLongValue("backup.logical_time", logicalTime);
		} catch (NumberFormatException e) {
		}
	}

	/**
	 * Update logical time to ensure increasing timestamps after changes.
	 */
	public static void advanceLogicalTime() {
		// Logical time never goes backwards. Example: stored 1000 with the clock at 990 gives
		// 1001, while a clock at 1200 gives 1200. -1 means not yet read from the settings.
		if (logicalTime == -1) {
			try {
				logicalTime = getLongValue("backup.logical_time");
			} catch (NumberFormatException e) {
			}
		}
		long t = System.currentTimeMillis();
		if (t > logicalTime) {
			logicalTime = t;
		} else {
			logicalTime++;
		}
		try {
			setLongValue("backup.logical_time", logicalTime);
		} catch (NumberFormatException e) {
		}
	}

	/**
	 * Get logical time at which backup info was last saved.
	 */
	public static long getBackupInfoSaveLogicalTime() {
		long t = -1;
		try {
			t = getLongValue("backup.backup_info_save_logical_time");
		} catch (NumberFormatException e) {
		}
		return t;
	}

	/**
	 * Set logical time at which backup info was saved.
	 */
	public static void setBackupInfoSaveLogicalTime(long t) {
		try {
			setLongValue("backup.backup_info_save_logical_time", t);
		} catch (NumberFormatException e) {
		}
	}

	/**
	 * Entry point to this application. Argument "-b" starts a backup on launch, "-h" shows the latest
	 * backup report on top of other windows.
	 */
	public static void main(String[] args) {
		// Progress 0
		SplashProgress.setProgress(0, 10);

		Path dataDirectory = Paths.get(AppConfig.getAppDataDir());
		if (Files.notExists(dataDirectory)) {
			try {
				dataDirectory = Files.createDirectories(dataDirectory);
				Files.setAttribute(dataDirectory, "dos:hidden", true);
			} catch (IOException | UnsupportedOperationException e) {
				// no DOS attributes here (the folder name starts with a dot anyway)
			}
		}
		Path backupDataDirectory = Paths.get(AppConfig.getBackupDir());
		if (Files.notExists(backupDataDirectory)) {
			try {
				Files.createDirectories(backupDataDirectory);
			} catch (IOException e) {
			}
		}

		Path localBackupDirectory = Paths.get(AppConfig.getLocalBackupDir());
		if (Files.notExists(localBackupDirectory)) {
			try {
			Files.createDirectories(localBackupDirectory);
			} catch (IOException e) {
			}
		}

		// Rotate the output and error logs at 1 MB and redirect System.out and System.err to them.
		try {
			File outLog = new File(outLogPath);
			File errLog = new File(errLogPath);
			File logFolder = outLog.getParentFile();
			if (!logFolder.exists()) {
				logFolder.mkdirs();
			}
			if (!outLog.exists()) {
				outLog.createNewFile();
			} else {
				// Each log is rotated at 1 MiB (1048576 bytes). The old "_bk" copy is deleted and
				// the current log renamed to it. If either step fails, writing continues in the
				// current file.
				if (outLog.length() >= 1024 * 1024) {
					File newOutLog = new File(outLogBackupPath);
					boolean success = true;
					if (newOutLog.exists()) {
						success = newOutLog.delete();
					}
					if (success) {
						boolean renamed = outLog.renameTo(newOutLog);
						if (renamed) {
							outLog = new File(outLogPath);
							outLog.createNewFile();
						}
					}
				}
			}
			if (!errLog.exists()) {
				errLog.createNewFile();
			} else {
				if (errLog.length() >= 1024 * 1024) {
					File newErrLog = new File(errLogBackupPath);
					boolean success = true;
					if (newErrLog.exists()) {
						success = newErrLog.delete();
					}
					if (success) {
						boolean renamed = errLog.renameTo(newErrLog);
						if (renamed) {
							errLog = new File(errLogPath);
							errLog.createNewFile();
						}
					}
				}
			}
			FileOutputStream out1 = new FileOutputStream(outLog, true);
			FileOutputStream err1 = new FileOutputStream(errLog, true);
			PrintStream ps = new PrintStream(out1);
			PrintStream ps2 = new PrintStream(err1);
			// From here on, System.out and System.err go to the log files, not the console.
			System.setOut(ps);
			System.setErr(ps2);
		} catch (IOException e) {
			e.printStackTrace();
		}
		long t = System.currentTimeMillis();
		System.out.println("");
		System.out.println("LongCube backup started at " + Clock.formatTime(t));
		System.err.println("");
		System.err.println("LongCube backup started at " + Clock.formatTime(t));
		
		
		alwaysOnTop = false;
		// "-b" and "-h" may both be given. Later, "-h" is checked first and its branch does not
		// start a backup.
		if (args != null && args.length > 0) {
			for (int i = 0; i < args.length; i++) {
				if (args[i].equals("-b")) {
					backupOnLaunch = true;
				} else if (args[i].equals("-h")) {
					alwaysOnTop = true;
				}
			}
		}

		// Progress 10
		SplashProgress.setProgress(10, 20);

		statusReporter = new BackupMainIpcThread();
		int retries = 60;
		boolean status = false;
		// Up to 60 attempts, 1 s apart, so about a minute. Result 2 ends the program at once.
		// Result 0 on the first attempt starts the service, and result 1 means connected. Without
		// a connection the program exits with status 1.
		for (int i = 0; i < retries; i++) {
			int result = statusReporter.connect();
			if (result == 2) {
				System.exit(1);
			} else {
				if (result == 1) {
					status = true;
					break;
				} else if (result == 0 && i == 0) {
					AppConfig.startService();
				}
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
		if (!status) {
			System.exit(1);
		}

		// Progress 20
		SplashProgress.setProgress(20, 30);
		prepareStartup();
		FileUtil.initialize();

		// Progress 30
		SplashProgress.setProgress(30, 40);

		try {
			// use the system look and feel
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			// increase the delay time
			ToolTipManager.sharedInstance().setDismissDelay(10 * 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String setDefaultFontEnabled = Messages.getMessage("set_default_font");
		if (setDefaultFontEnabled.equalsIgnoreCase("true")) {
			String defaultFontName = Messages.getMessage("default_font_name");
			if (!AppConfig.isFontAvailable(defaultFontName)) {
				defaultFontName = "Dialog";
			}
			int defaultFontSize = 11;
			try {
				String defaultFontSizeStr = Messages.getMessage("default_font_size");
				defaultFontSize = Integer.parseInt(defaultFontSizeStr);
			} catch (NumberFormatException e) {
			}
			// The font is applied only for a name longer than 2 characters and a size above 10.
			// Otherwise the look-and-feel default is kept.
			if (defaultFontName.length() > 2 && defaultFontSize > 10) {
				Font theFont = new Font(defaultFontName, Font.PLAIN, defaultFontSize);
				AppConfig.applyDefaultFont(theFont);
			}
		}

		// Progress 40
		SplashProgress.setProgress(40, 50);

		advanceLogicalTime();

		// Progress 50
		SplashProgress.setProgress(50, 60);

		openStorageFromSettings();

		// Progress 60
		SplashProgress.setProgress(60, 70);
		statusReporter.start();

		// Closing the program by any route still saves caches and closes the storage.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				onShutdown();
			}
		});

		if (!backupOnLaunch) {
			showStatus(0);
		}

		boolean setupCompleted = false;
		// Progress 70
		SplashProgress.setProgress(70, 80);
		try {
			setupCompleted = getBooleanValue("config_initialized");
		} catch (NumberFormatException e) {
		}


		// Without completed setup, no backup starts on launch. The wizard is shown instead.
		if (!setupCompleted) {
			backupOnLaunch = false;
			initializeConfiguration();
		} else {
			File cnfDir = new File(AppConfig.getMediaCenterDataDir());
			// The media data folder is always kept at status 2.
			if (getFileStatus(cnfDir) != 2) {
				setFileStatus(cnfDir, 2);
			}
			boolean exclusionRulesInitialized = false;
			try {
				exclusionRulesInitialized = getBooleanValue("backup_rules_initialized_3.0.0");
			} catch (NumberFormatException e) {
			}
			// The default rules are installed once, guarded by this flag.
			if (!exclusionRulesInitialized) {
				initializeExclusionRules();
				setBooleanValue("backup_rules_initialized_3.0.0", true);
			}

			loadBackupInfoFromDestination();
			// While backup information is loading, the launch backup is dropped.
			if (!getBackupInfoLoading()) {

				setConfigEntry("db.page_cache_size", "100");
				if (alwaysOnTop) {
					// With "-h" the reports are marked interrupted but the running marker is kept.
					// With "-b" the marker is deleted as well.
					if (isBackupRunning()) {
						markInterruptedReports();
					}
					SplashProgress.setProgress(80, 90);
					showLatestBackupReport();
					SplashProgress.setProgress(90, 100);
				} else {
					if (backupOnLaunch) {
						if (isBackupRunning()) {
							deleteRunningMarker();
							markInterruptedReports();
						}
						LocalBackupMain.runBackupCheck(false);
					} else {
						SplashProgress.setProgress(80, 90);
						recoverInterruptedBackup();
						SplashProgress.setProgress(90, 100);
					}
				}
			} else {
				setBackupOnLaunch(false);
			}
		}
	}

}
