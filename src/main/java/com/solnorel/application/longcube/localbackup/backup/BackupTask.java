/*
 * Runs one complete background backup on its own thread and reports progress to observers through
 * a shared BackupStatus object. run() follows a fixed sequence: load settings and prepare the
 * storage, create a history entry, optionally rescan the computer with the rule set, purge stale
 * destination files, copy new or changed files, merge old versions, optionally clean the index and
 * run diagnostics, then record the outcome and schedule the next backup. The cancelled,
 * stopRequested and backupFailed flags gate each later step. The counters filled by recordFile,
 * recordSkipped and onBackupError feed the final message. Once a mouse detector is started, the
 * scanning loops sleep between items unless pause() has been called.
 */
package com.solnorel.application.longcube.localbackup.backup;

import com.solnorel.application.longcube.AppConfig;
import com.solnorel.application.longcube.localbackup.BackupConstants;
import com.solnorel.application.longcube.localbackup.BackupException2;
import com.solnorel.application.longcube.localbackup.BackupFileScanner;
import com.solnorel.application.longcube.localbackup.BackupManager;
import com.solnorel.application.longcube.localbackup.BackupCallback;
import com.solnorel.application.longcube.localbackup.ControlCenterFrame;
import com.solnorel.application.longcube.localbackup.LatestBackupRecords;
import com.solnorel.application.longcube.localbackup.LocalBackupDatabase;
import com.solnorel.application.longcube.localbackup.LocalBackupMain;
import com.solnorel.application.longcube.localbackup.LocalizedStrings;
import com.solnorel.application.longcube.localbackup.StorageCopyRequest;
import com.solnorel.application.longcube.localbackup.log.BackupLogEntry;
import com.solnorel.application.longcube.localbackup.restore.RestoreQueue;
import com.solnorel.application.longcube.localbackup.ruleset.SortableNamedItem;
import com.solnorel.application.longcube.localbackup.storage.StorageBackend;
import com.solnorel.application.longcube.localbackup.storage.DestinationFilePool;
import com.solnorel.application.longcube.localbackup.storage.EntryQueue;
import com.solnorel.application.longcube.localbackup.storage.StorageEntry;
import com.solnorel.application.longcube.localbackup.storage.BackupWriter;
import com.solnorel.crypto.ProgressCallback;
import com.solnorel.util.Cancellable;
import com.solnorel.util.FileUtil;
import com.solnorel.util.MouseDetector;

import java.awt.Frame;
import java.io.File;
import java.io.FileNotFoundException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Observable;

import javax.crypto.NoSuchPaddingException;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The task passes itself to storage operations such as purgeFiles, rebuildLatest, mergeUpTo and
 * checkDigest, registers itself as the mouse detector's listener, and is the Runnable whose run()
 * performs the backup.
 */
public class BackupTask extends Observable implements ProgressCallback, Cancellable, Runnable
{	
	String infoPath = AppConfig.getLocalBackupDir() + File.separator + "info";
	
	/**
	 * A single status object is changed throughout the run and passed as the argument of every
	 * observer notification, so observers receive the same instance each time, not a snapshot.
	 */
	private BackupStatus progress = new BackupStatus();
	private int state = -1;
	private String currentFile = null;
	/**
	 * true once the backup has been cancelled
	 */
	private boolean cancelled = false;
	
	private boolean hasDestination = false;
	private boolean destinationConnected = false;

	private boolean hadFailures = false;
	private boolean backupFailed = false;
	private String errorMessage = null;
	// true while the backup is running
	private boolean running=false;
	/**
	 * Reset at the start of run(). It is the position given to the storage, the time stored with
	 * the backup record, and the reference point for the purge and diagnostics due checks.
	 */
	private long startTime = System.currentTimeMillis();
	/**
	 * Assigned from nextBackupId() in run() before either backup method runs; insertRecord and the
	 * per-run LocalBackupDatabase both use it.
	 */
	private long backupId = 0;
	private BackupLogEntry logRecord = null;

	// the mouse detector that detects mouse or keyboard activity
	private MouseDetector mouseDetector = null;
	// set by pause() and cleared by resume()
	private boolean detectorPaused = false;
	// the time the thread sleeps while the mouse detector runs
	private long sleepTime = 1000L;
	// the ratio of free disk space to total space to
	// consider a disk as nearly full
	private double freeSpaceRatio = 0.9;
	// the free disk space to consider a disk as nearly full.
	// unit - bytes
	private long minFreeSpace = 10L * (1L << 30);
	private boolean refreshPending = false;

	/**
	 * Reports low space only when both limits are crossed: free space below minFreeSpace and a
	 * free-to-total ratio below freeSpaceRatio. For a 500 GiB disk with 5 GiB free, 5 GiB < 10 GiB
	 * and 0.01 < 0.9, so it returns true; with 20 GiB free it returns false whatever the ratio. A
	 * missing destination path throws FileNotFoundException, which run() turns into a "not found"
	 * message.
	 */
	private boolean hasLowFreeSpace() throws FileNotFoundException
	{
		String destination = LocalBackupMain.getBackupDestination();
		File file = new File(destination);
		if (file.exists())
		{
			long totalSpace = file.getTotalSpace();
			long freeSpace = file.getFreeSpace();
			if (freeSpace < minFreeSpace && (double) freeSpace / totalSpace < freeSpaceRatio)
				return true;
			return false;
		}
		throw new FileNotFoundException(destination + " is not found.");
	}

	/**
	 * Get the status object which contains
	 * the progress and current state of the backup process
	 * and is passed to the observers
	 */
	public BackupStatus getProgress()
	{
		return progress;
	}

	/**
	 * run() clears this flag as soon as it starts.
	 */
	public void setRefreshPending(boolean refresh)
	{
		refreshPending = refresh;
	}

	public boolean isRefreshPending()
	{
		return refreshPending;
	}

	/**
	 * Reads an index into BackupConstants.mouseThresholdsA and stores that entry as the sleep
	 * passed to Thread.sleep, in milliseconds. Index 2 is used when the setting fails to parse or
	 * lies outside 0..4, so a stored 7 gives the same sleep as the default. run() calls this at
	 * start, so it replaces any value set earlier through setSleepTimeIndex.
	 */
	private void loadSleepTime()
	{
		int index = 2;
		
		try
		{
			index = LocalBackupMain.getIntValue("backup.mouse_detector.sleep_time_index");
		}
		catch (NumberFormatException e)
		{
			
		}
		if (index >= 0 && index <= 4)
			sleepTime = BackupConstants.mouseThresholdsA[index];
		else
			sleepTime = BackupConstants.mouseThresholdsA[2];
	}


	/**
	 * Copied from configuration by loadSettings(). The run times are epoch milliseconds of the
	 * last purge and the last diagnostics. They stay zero until a setting parses, which makes both
	 * steps due on a first run, because 0 < startTime - interval.
	 */
	private boolean scanAdvancedRules = false;
	private boolean deleteStale = false;
	private long deleteInterval = 0;
	private long deleteRunTime = 0;

	private boolean diagnosticsEnabled = true;
	private long diagnosticsInterval = 0;
	private long diagnosticsRunTime = 0;

	/**
	 * Must run before any backup step, because it sets hasDestination, destinationConnected and
	 * the settings that every later gate in run() reads. No storage means no destination. A
	 * storage whose prepare(true) fails marks the run as failed at once and posts a status text.
	 */
	private void loadSettings()
	{
		StorageBackend storage = LocalBackupMain.getStorage();
		if (storage == null)
			hasDestination = false;
		else
		{
			hasDestination = true;
			if (storage.prepare(true))
				destinationConnected = true;
			else
			{
				destinationConnected = false;
				backupFailed = true;
				progress.setStatusText(LocalizedStrings.localize("Backup_storage_is_not_connected_"));
				refreshView();
			}
		}

		// copy the pending storage copy requests
		if (LocalBackupMain.hasStorageCopyRequests())
		{
			// A pending request is copied from its source only when its storage name resolves and
			// the main destination is connected. Requests that don't match, or that arrive while
			// disconnected, stay not done. The array is written back, so the next run retries
			// them.
			StorageCopyRequest[] storages = LocalBackupMain.getStorageCopyRequests();
			if (storages != null)
			{
			for (int n=0; n<storages.length; n++)
			{
				if (storages[n] != null &&
					!storages[n].isDone())
				{
					StorageBackend s = LocalBackupMain.getStorageIfMatches(storages[n].getStorageName());
					if (s != null)
					{
						int x = 0;
						if (destinationConnected)
						{
							s.getWriter().copyFrom(storages[n].getSource());
							storages[n].setDone(true);
						}
					}
				}
			}
				LocalBackupMain.setStorageCopyRequests(storages);
			}
		}

		// backup local backup settings
		scanAdvancedRules = LocalBackupMain.getBooleanValue("backup.scan_computer_using_advanced_rules");
		deleteStale = LocalBackupMain.getBooleanValue("backup.delete_files_not_in_backup_set_from_destination");
		String dInt = LocalBackupMain.getStringValue("backup.delete_files_not_in_backup_set_from_destination.interval");
		// Maps the interval name to milliseconds: WEEKLY is 7 × 86,400,000 = 604,800,000 and
		// MONTHLY is 30 days, 2,592,000,000. A missing or unknown value also falls back to 30
		// days. ALWAYS makes the step due whenever the last run time is before startTime.
		if ("ALWAYS".equals(dInt))
			deleteInterval = 0L;
		else if ("WEEKLY".equals(dInt))
			deleteInterval = 604800000L;
		else if ("MONTHLY".equals(dInt))
			deleteInterval = 2592000000L;
		else
			deleteInterval = 2592000000L;
		try
		{
			// Long.parseLong throws NumberFormatException for a null or non-numeric setting, which
			// leaves the previous value in place, zero on a fresh task.
			deleteRunTime =
				Long.parseLong(
					LocalBackupMain.getStringValue("backup.delete_files_not_in_backup_set_from_destination.runtime"));
		}
		catch (NumberFormatException e)
		{
		}

		// Diagnostics use the same interval mapping and the same fallback to 30 days as the purge.
		diagnosticsEnabled = LocalBackupMain.getBooleanValue("backup.diagnostics.enabled");
		dInt = LocalBackupMain.getStringValue("backup.diagnostics.interval");
		if ("ALWAYS".equals(dInt))
			diagnosticsInterval = 0L;
		else if ("WEEKLY".equals(dInt))
			diagnosticsInterval = 604800000L;
		else if ("MONTHLY".equals(dInt))
			diagnosticsInterval = 2592000000L;
		else
			diagnosticsInterval = 2592000000L;
		try
		{
			diagnosticsRunTime = Long.parseLong(LocalBackupMain.getStringValue("backup.diagnostics.run_time"));
		}
		catch (NumberFormatException e)
		{
		}
	}

	/**
	 * A notification that isn't forced, so routine progress reaches observers only while the main
	 * window exists, is visible and is not minimized.
	 */
	public void refreshView()
	{
		notifyIfVisible(false);
	}

	long notifyInterval = 500;

	/**
	 * force skips the window check and is used at phase changes, so observers don't miss a state
	 * switch. setChanged() must come before notifyObservers, because Observable drops the
	 * notification unless the changed flag is set.
	 */
	public void notifyIfVisible(boolean force)
	{
		ControlCenterFrame f = LocalBackupMain.getMainWindowOptions(false, false);
		if (force || (f != null && 
			f.isVisible() &&
			f.getExtendedState() != Frame.ICONIFIED))
		{
			setChanged();
			notifyObservers(progress);
		}
	}
	

	@Override
	public void run()
	{
		// Marks the task as running, creates the running marker and announces state 2 with a
		// forced notification before any slow work begins.
		running=true;
		setRefreshPending(false);
		startTime = System.currentTimeMillis();
		LocalBackupMain.createRunningMarker();
		progress.setState(2);
		state = 2;
		currentFile = null;
		notifyIfVisible(true);
		LocalBackupMain.showStatus(2);
		LocalBackupMain.prepareFolderInfo();
		LocalBackupMain.prepareFileInfo();
		
		// load settings
		loadSettings();

		LocalBackupMain.clearFileStatusCaches();

		// load current sleep time
		loadSleepTime();

		// This first backupToStorage call, with -1 for both counts, happens only for a connected
		// storage that reports isComplete(). Its failure marks the run as failed unless the run
		// was cancelled. A disconnected storage also fails the run here.
		BackupManager backupManager = new BackupManager();
		StorageBackend storage = LocalBackupMain.getStorage();
		if (storage != null)
		{
			if (destinationConnected)
			{
				if (storage.isComplete())
				{
					if (!backupManager.backupToStorage(storage, -1, -1L) &&
						!cancelled)
					{
						backupFailed = true;
					}
				}
			}
			else
				backupFailed = true;
		}

		// The history entry is created before any file work so that backupWithRules and
		// backupAllFiles can attach the backup id to it. The entry is created with startTime and
		// completed at the end through setEndTime, setOutcome and setRemark.
		LocalBackupMain.prepareBackupLog();

		backupId = LocalBackupMain.nextBackupId();
		logRecord = new BackupLogEntry("Backup", 1, "Backup", startTime, -1L,
			1, errorMessage, backupId);
		LocalBackupMain.getHistoryLog().addEntry(logRecord);

		/*
		 * Backup computer using advanced rules
		 */

		if (!cancelled
			&& !backupFailed
			&& destinationConnected
			&& hasDestination
			&& scanAdvancedRules)
		{
			// The rescan setting is cleared only when the scan finished without a cancel, so an
			// interrupted scan repeats on the next run.
			scanWithAdvancedRules();
			if (!cancelled)
				LocalBackupMain.setBooleanValue("backup.scan_computer_using_advanced_rules", false);
		}

		/*
		 * Remove files not in this backup set from the destination
		 */

		if (!cancelled)
			if (!backupFailed 
				&& destinationConnected)
				if (hasDestination)
					deleteStaleFiles();

		/*
		 * Back up files in this backup set and 
		 * remove entries of missing files
		 */
		if (!cancelled) {
			// Only this branch sets processedCount, processedBytes and skippedCount; when it is
			// skipped they stay at zero on a fresh task and the message reports no files. The
			// chosen method returns false only after a stop request, for example a fatal error in
			// onBackupError, which marks the run as failed. A cancel alone leaves backupFailed
			// false.
			if (!backupFailed && destinationConnected) {
				if (hasDestination) {
					if (storage != null) {
						if (destinationConnected)
						{
						boolean backupSuccessful;
						if (scanAdvancedRules)
							backupSuccessful = backupWithRules(storage);
						else
							backupSuccessful = backupAllFiles(storage);
						backupFailed = !backupSuccessful;
						// keep the counts of this run
						processedCount = fileCount;
						processedBytes = copiedBytes;
						skippedCount = failedCount;
						}
					}
				}
			}
		}

		/*
		 * Merge backup versions
		 */

		if (!cancelled) {
			// Version merging runs only after a successful, uncancelled copy step on a connected
			// destination.
			if (!backupFailed) {
				if (destinationConnected) {
					if (hasDestination) {
						if (storage != null) {
							if (!cancelled && destinationConnected)
								mergeVersions(storage);
							else
								backupFailed = true;
						}
					}
				}
			}
		}

		/*
		 * Clean up the index storage
		 */

		StorageBackend currentStorage = LocalBackupMain.getStorage();
		// The current storage's session is refreshed whatever the outcome of the steps above.
		if (currentStorage != null)
			currentStorage.getSession().refresh();
		// Uses the diagnosticsRunTime value loaded at start. backupAllFiles saves a new run time
		// to the settings but not to this field, so the condition still holds here within the same
		// run. With WEEKLY and a last run eight days before startTime, that time is less than
		// startTime minus seven days, so cleanup and diagnosis run under state 11.
		if (!backupFailed && !cancelled
			&& diagnosticsEnabled
			&& diagnosticsRunTime <
				(startTime - diagnosticsInterval))
		{
			progress.setState(11);
			state = 11;
			currentFile = null;
			notifyIfVisible(true);
			cleanupIndex();
			com.solnorel.application.longcube.localbackup.diagnosis.BackupDiagnosis.runDiagnosis();
		}

		// State 10 is announced after all file work and before the finishing storage update.
		progress.setState(10);
		state = 10;
		currentFile = null;
		notifyIfVisible(true);
		
		/*
		 * Update backup storage to record backup finish
		 */
		
		if (!backupFailed)
			if (!cancelled)
				if (storage != null)
					if (destinationConnected)
					{
						// The finishing backupToStorage call receives this run's processed file
						// and byte counts. As with the first call, its failure marks the run as
						// failed only when the run was not cancelled.
						storage.setPosition(startTime);
						storage.setReadOnly(true);
						if (!backupManager.backupToStorage(storage, processedCount, processedBytes))
							if (!cancelled)
								backupFailed = true;
					}
					else
						backupFailed = true;

		
		// A prefix for the failure message is built only for a connected destination that failed:
		// a low-space text when hasLowFreeSpace() holds, a not-found text when the destination
		// path is gone, and an empty prefix otherwise.
		String message = "";
		if (destinationConnected)
		{
			if (backupFailed)
				try
				{
					if (hasLowFreeSpace())
						message = LocalizedStrings.localize("Backup_destination_")
							+ LocalBackupMain.getBackupDestination()
							+ LocalizedStrings.localize("_doesn_t_have_enough_free_space_");
				}
				catch (FileNotFoundException e)
				{
					message = LocalizedStrings.localize("Backup_destination_")
						+ LocalBackupMain.getBackupDestination()
						+ LocalizedStrings.localize("_is_not_found_");
					e.printStackTrace();
				}
		}

		/*
		 * Backup has completed
		 */
		
		long finishTime = System.currentTimeMillis();
		 
		//
		// prepare the message
		//
		
		String msg = message + LocalizedStrings.localize("Backed_up_colon_");
		// Exactly one file takes the singular label and the raw number. Any other count, zero
		// included, goes through formatNumber with the plural label. The skipped part is added
		// only when at least one file was skipped.
		if (processedCount == 1)
			msg = msg + processedCount
				+ LocalizedStrings.localize("_File_comma_")
				+ FileUtil.formatSize(processedBytes);
		else
			msg = msg + FileUtil.formatNumber(processedCount)
				+ LocalizedStrings.localize("_Files_comma_")
				+ FileUtil.formatSize(processedBytes);
		if (skippedCount > 0)
		{
			if (skippedCount == 1)
				msg = msg
					+ LocalizedStrings.localize("_semicolon_Skipped_colon_")
					+ skippedCount
					+ LocalizedStrings.localize("_file");
			else
				msg = msg
					+ LocalizedStrings.localize("_semicolon_Skipped_colon_")
					+ FileUtil.formatNumber(skippedCount)
					+ LocalizedStrings.localize("_files");
		}

		// The outcome code is chosen in priority order, so an earlier condition hides the later
		// ones. A connected run that skipped files and was then cancelled records 5, not 6. A
		// failed run records 3 even if it was also cancelled.
		int status;
		if (!hasDestination)
			status = 8;
		else if (!destinationConnected)
			status = 9;
		else if (backupFailed)
			status = 3;
		else if (cancelled)
			status = 5;
		else if (hadFailures)
			status = 6;
		else
			status = 2;
		
		logRecord.setEndTime(finishTime);
		logRecord.setOutcome(status);
		logRecord.setRemark(msg);
		logRecord.setBackupRecordId(backupId);
		LocalBackupMain.getHistoryLog().updateEntry(logRecord);

		// Saves startTime as the diagnostics run time when diagnostics were due, the same value
		// backupAllFiles may already have written. The in-memory field is left unchanged.
		if (diagnosticsEnabled
			&& diagnosticsRunTime <
					(startTime - diagnosticsInterval))
		{
			LocalBackupMain.setLongValue("backup.diagnostics.run_time",
				startTime);
		}

		LocalBackupMain.setLongValue("backup.list.info_update_time", finishTime);

		/*
		 * Background backup finishes
		 */

		if (!hasDestination)
		{
			// The final progress state follows the same priority as the outcome code: 14 without a
			// destination, 12 when disconnected or failed, 0 when cancelled and 13 otherwise.
			progress.setState(14);
			notifyIfVisible(true);
		}
		else if (!destinationConnected)
		{
			progress.setState(12);
			notifyIfVisible(true);
		}
		else if (backupFailed)
		{
			progress.setState(12);
			notifyIfVisible(true);
		}
		else if (cancelled)
		{
			progress.setState(0);
			notifyIfVisible(true);
		}
		else
		{
			progress.setState(13);
			notifyIfVisible(true);
		}
		
		// Teardown order: the running flag and the detector are cleared before the status is
		// reset, the marker is deleted and resetBackupTask() is called, and the next backup is
		// scheduled before any UI work is queued.
		running=false;
		
		// stop the mouse detector
		stopMouseDetector();
		
		LocalBackupMain.showStatus(0);
		LocalBackupMain.deleteRunningMarker();
		LocalBackupMain.resetBackupTask();

		LocalBackupMain.scheduleBackupAt(LocalBackupMain.getNextBackupTime());
		
		// The window refresh is posted with invokeLater because run() executes off the Swing event
		// thread.
		SwingUtilities.invokeLater(
			new Runnable() {
				@Override
				public void run() {
				if (LocalBackupMain.getOrCreateMainWindow(false) != null)
					ControlCenterFrame.refresh(); } });
		
		// The inaccessible marker is written only when a storage is configured but could not be
		// prepared.
		if (hasDestination &&
			!destinationConnected)
		{
			LocalBackupMain.createStorageInaccessibleMarker();
		}

		// With backup-on-launch the application exits once the backup is done; otherwise
		// flushMainWindowState() is called on the event thread.
		if (LocalBackupMain.getBackupOnLaunch())
			SwingUtilities.invokeLater(
				new Runnable() {
					@Override
					public void run() {
						LocalBackupMain.setExiting(true);
						LocalBackupMain.exit();
					} } );
		else
			SwingUtilities.invokeLater(
				new Runnable() {
					@Override
					public void run() {
			LocalBackupMain.flushMainWindowState(); } });
	}

	/**
	 * Scan the computer with the rule set and update the
	 * backup status of the files found.
	 */
	
	private void scanWithAdvancedRules()
	{
		// lastAt holds the time of the last routine refresh, so the view updates at most once per
		// notifyInterval (500 ms) during the scan.
		long lastAt = 0;
		// files newly marked as backed up
		int countA = 0;
		// files and size found on the computer
		int countB = 0;
		long countSI = 0;
		// files and size in the backup set
		int countB2 = 0;
		long countSI2 = 0;

		progress.setState(3);
		state = 3;
		notifyIfVisible(true);

		// the root path for external backup
		String destination = LocalBackupMain.getBackupDestination();

		// The rule roots are sorted before scanning, which gives a fixed visiting order.
		SortableNamedItem[] items = LocalBackupMain.getExclusionRules().buildFileEntries();

		if (items != null)
		{
			Arrays.sort(items);

			for (int i = 0; i < items.length; i++)
			{
				// skip roots inside the backup destination
				if (!FileUtil.isSubPath(destination, items[i].getLabel()))
				{
					BackupFileScanner files = new BackupFileScanner(items[i].getLabel(), items[i].isSelected());
					
					files.setRuleSet(LocalBackupMain.getExclusionRules());
					// The destination itself is excluded inside every scanned root when one is
					// configured.
					if (hasDestination && destination != null)
						files.addExclusion(destination);

					int countC = 0;
					// Every tenth iteration sleeps for sleepTime while a detector exists and is
					// not paused, which slows the scan. The cancel check comes first, so a cancel
					// takes effect within one item.
					while (files.hasNext())
					{
						countC++;
						if (cancelled)
							break;
						if ((countC % 10) == 0)
							if (mouseDetector != null)
								if (!detectorPaused)
								{
									try
									{
										Thread.sleep(sleepTime);
									}
									catch (InterruptedException e)
									{
										e.printStackTrace();
									}
								}
						File file = files.next();
						// A null entry from the scanner is skipped without being counted.
						if (file == null)
							continue;  
						countB ++;
						countSI += file.length();
						progress.setName(file.getAbsolutePath());
						currentFile = file.getAbsolutePath();
						// number of files in computer
						progress.setFilesTotal(countB);
						// file size of computer
						progress.setTotalBytes(countSI);

						// matchFile returns a code. Code 1 gives a regular file status 2, counting
						// it in countA only when its status changes, and adds it to the backup-set
						// totals. Code 3 resets any nonzero status to 0. Code 2 changes nothing.
						// Directories that match code 1 are counted on the computer but not in the
						// set.
						int t = LocalBackupMain.getExclusionRules().matchFile(file);
						if (t == 1)
						{
							if (file.isFile())
							{
								if (LocalBackupMain.getFileStatus(file) != 2)
								{
									LocalBackupMain.setFileStatus(file, 2);
									countA++;
									progress.setPendingCount(countA);
								}
								countB2 ++;
								countSI2 += file.length();
							}
						}
						else if (t == 2)
						{
							// do nothing
						}
						else if (t == 3)
						{
							if (LocalBackupMain.getFileStatus(file) != 0)
								LocalBackupMain.setFileStatus(file, 0);
						}
						long at = System.currentTimeMillis();
						if (at - lastAt > notifyInterval)
						{
							refreshView();
							lastAt = at;
						}
					}
				}
				if (cancelled)
					break;
			}
		}

		// Totals are saved only for a complete scan, so a cancelled scan leaves the previous
		// figures in place. The status caches are cleared in every case.
		if (!cancelled)
		{
			LocalBackupMain.setIntValue("backup.system.number_of_files",
				countB);
			LocalBackupMain.setIntValue("backup.list.number_of_files",
				countB2);
			LocalBackupMain.setLongValue("backup.list.file_size",
				countSI2);
			LocalBackupMain.setBooleanValue("backup.list.changed", false);
		}
		LocalBackupMain.clearFileStatusCaches();
	}

	/**
	 * Delete files in the back up destination that are not in
	 * this backup set.
	 */

	private void deleteStaleFiles()
	{
		// The storage position and read-only mode are set even when no purge is due. The purge
		// runs only when it is enabled and the last purge time is older than startTime minus the
		// interval; with WEEKLY and a purge three days earlier, it is skipped. The run time is
		// saved only if the purge was not cancelled, so an interrupted purge is retried on the
		// next run.
		progress.setState(4);
		state = 4;
		currentFile = null;

		StorageBackend storage = LocalBackupMain.getStorage();

		storage.setPosition(startTime);
		storage.setReadOnly(true);
		
		int countC = 0;
		
		if (destinationConnected && 
				deleteStale &&
				deleteRunTime < (startTime - deleteInterval))
		{
			storage.purgeFiles(this);

			if (!cancelled)
				LocalBackupMain.setLongValue(
					"backup.delete_files_not_in_backup_set_from_destination.runtime",
					startTime);
		}
	}

	/**
	 * Examine the records of the backup set and remove
	 * the records of files that no longer exist.
	 */
	
	private void removeMissingFiles(BackupCallback backupSet, LocalBackupDatabase fileSet, StorageBackend storage)
	{
		// Both callers pass the backupSet field itself, so removing through this.backupSet below
		// acts on the same session that supplied the records.
		storage.setPosition(startTime);
		storage.setReadOnly(true);

		long lastAt = 0;
		int countC = 0;
		int countD = 0;

		// Walks the session's latest records. Every record, file or directory, whose path no
		// longer exists is added to fileSet and removed from the session, but only file records
		// count towards countD.
		RestoreQueue toExamine =
			new RestoreQueue(backupSet.getLatestRecords());

		progress.setState(6);
		state = 6;
		currentFile = null;
		
		int loopCount = 0;
		while (toExamine.hasPending())
		{
			loopCount++;
			if (cancelled)
				break;
			// The same tenth-item throttle as in the other loops.
			if ((loopCount % 10) == 0)
				if (mouseDetector != null)
					if (!detectorPaused)
					{
						try
						{
							Thread.sleep(sleepTime);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
			LatestBackupRecords.FileRecord current = toExamine.takeNext();
			File currentPath = new File(current.getPath());
			if (current.isFile())
			{
				// countC counts every file record examined, missing ones included, and this count
				// is saved as the number of backed-up files.
				countC++;
				progress.setName(currentPath.getAbsolutePath());
				this.currentFile = currentPath.getAbsolutePath();
				progress.setDiagnosticsErrors(countC);
			}
			// if the file does not exist in file system
			if (!currentPath.exists())
			{
				fileSet.addEntry(current);
				this.backupSet.removeRecord(current.getPath());
				if (current.isFile())
				{
					countD ++;
					progress.setRemovedCount(countD);
				}
			}
			long at = System.currentTimeMillis();
			if (at - lastAt > notifyInterval)
			{
				refreshView();
				lastAt = at;
			}
		}
		
		// A forced notification makes sure observers see the final counts even if the last routine
		// refresh was throttled.
		notifyIfVisible(true);
			
		if (!cancelled)
		{
			LocalBackupMain
				.setIntValue(
					"backup.list.number_of_backed_up_files",
					countC);
		}
	}


	/**
	 * True only while backupWithRules or backupAllFiles is running.
	 */
	public boolean isScanning()
	{
		return scanning;
	}

	/**
	 * Sets the same flag that a fatal backup error sets. The backup loop stops at its next check
	 * and the backup method returns false, which run() records as a failure.
	 */
	public void requestStop()
	{
		stopRequested = true;
	}
	
	boolean scanning = false;
	boolean stopRequested = false;

	/**
	 * Set the error message from backup process
	 */

	public void setErrorMessage(String message)
	{
		// run() passes errorMessage to the history entry only when it creates the entry, so a
		// message set after that point does not reach the log.
		this.errorMessage = message;
	}
	
	/**
	 * Synchronized together with recordSkipped, onFileRead and onFileWritten, so counter and
	 * progress updates share one lock. Adds the block hashes to this run's fileSet and the file to
	 * the session, then counts it. copiedBytes grows by the file's current length on disk, not by
	 * the fileSize argument. fileSet is set only between its creation and its reset to null inside
	 * a backup method.
	 */
	public synchronized void recordFile(File file, long fileTime, long fileSize, String hashA, String[] hashesIJ, long[] sizeIJ)
	{
		fileSet.addFileBlocks(file, fileTime, fileSize, hashA, hashesIJ, sizeIJ);
		backupSet.recordFile(file, fileSize, hashA);

		fileCount++;
		copiedBytes += file.length();
		progress.setBytesBackedUp(copiedBytes);
		
		refreshView();
	}
	
	/**
	 * Counts a skipped file and sets hadFailures, which turns an otherwise successful outcome into
	 * code 6.
	 */
	public synchronized void recordSkipped(File file) 
	{
		fileSet.addSkippedFile(file);
		failedCount++;
		progress.setFilesSkipped(failedCount);
		hadFailures = true;
	}

	/**
	 * The writer is reset first for every error. BackupException2 and the four javax/java.security
	 * crypto exceptions are fatal: a dialog is shown (with no parent window in backup-on-launch
	 * mode), stopRequested ends the backup loop and errorMessage keeps the text. Any other
	 * exception only counts the file as skipped, with the same four steps as recordSkipped, and
	 * the backup continues.
	 */
	public void onBackupError(BackupWriter writer, File file,
		Exception exception)
	{
		writer.reset();
		if (exception instanceof BackupException2)
		{
			exception.printStackTrace();
			JOptionPane.showMessageDialog(LocalBackupMain.getBackupOnLaunch() ? null : LocalBackupMain.getMainWindow(), exception
						.toString(), LocalizedStrings.localize("error"),
						JOptionPane.ERROR_MESSAGE);
			stopRequested = true;
			errorMessage = exception.toString();
		}
		else if (exception instanceof NoSuchAlgorithmException)
		{
			exception.printStackTrace();
			JOptionPane.showMessageDialog(LocalBackupMain.getBackupOnLaunch() ? null : LocalBackupMain.getMainWindow(), exception
					.toString(), LocalizedStrings.localize("error"),
					JOptionPane.ERROR_MESSAGE);
			stopRequested = true;
			errorMessage = exception.toString();
		}
		else if (exception instanceof NoSuchPaddingException)
		{
			exception.printStackTrace();
			JOptionPane.showMessageDialog(LocalBackupMain.getBackupOnLaunch() ? null : LocalBackupMain.getMainWindow(), 
				exception.toString(),
				LocalizedStrings.localize("error"),
				JOptionPane.ERROR_MESSAGE);
			stopRequested = true;
			errorMessage = exception.toString();
		}
		else if (exception instanceof InvalidKeyException)
		{
			exception.printStackTrace();
			JOptionPane.showMessageDialog(LocalBackupMain.getBackupOnLaunch() ? null : LocalBackupMain.getMainWindow(), 
				exception.toString(),
				LocalizedStrings.localize("error"),
				JOptionPane.ERROR_MESSAGE);
			stopRequested = true;
			errorMessage = exception.toString();
		}
		else if (exception instanceof InvalidAlgorithmParameterException)
		{
			exception.printStackTrace();
			JOptionPane.showMessageDialog(LocalBackupMain.getBackupOnLaunch() ? null : LocalBackupMain.getMainWindow(), 
				exception.toString(),
				LocalizedStrings.localize("error"),
				JOptionPane.ERROR_MESSAGE);
			stopRequested = true;
			errorMessage = exception.toString();
		}
		else
		{
			exception.printStackTrace();
			// record the skipped file
			fileSet.addSkippedFile(file);
			failedCount++;
			progress.setFilesSkipped(failedCount);
			hadFailures = true;
		}
	}

	/**
	 * The storage session, assigned by each backup method and used by recordFile and
	 * removeMissingFiles.
	 */
	BackupCallback backupSet = null;
	/**
	 * The per-run database for backupId. Each backup method creates it and sets it back to null at
	 * its end; recordFile, recordSkipped and onBackupError use it.
	 */
	LocalBackupDatabase fileSet = null;

	/**
	 * Built by each backup method around the storage writer; backupFile is called for each file
	 * that needs copying.
	 */
	FileBackupTask copier = null;

	/**
	 * Per-run counters that each backup method resets; run() copies them into the processed fields
	 * below once the method returns.
	 */
	int fileCount = 0;
	long copiedBytes = 0;
	// the count of files that have been skipped
	int failedCount = 0;

	int processedCount = 0;
	long processedBytes = 0;
	int skippedCount = 0;

	int progressStep = 100;

	/**
	 * Backs up entries taken from a BackupFileQueue instead of walking the rule roots. It resets
	 * the counters and rebuilds the session's latest records when the storage's rebuild flag is
	 * set. It then starts a writer session, turns transactional mode off until the end, and
	 * inserts a record for this backupId. It returns false only after a stop request, not after a
	 * cancel.
	 */
	private boolean backupWithRules(StorageBackend storage)
	{
		long lastAt = 0;
		// files and size examined in the backup set
		int countA = 0;
		long countSI = 0;
		// files to back up
		int countC = 0;

		fileCount = 0;
		copiedBytes = 0;
		failedCount = 0;

		scanning = true;
		stopRequested = false;

		storage.setPosition(startTime);
		storage.setReadOnly(true);

		backupSet = storage.getSession();
			if (destinationConnected)
				if (hasDestination)
					if (!cancelled && !backupFailed)
					{
						// The rebuild flag is cleared only when the rebuild was not cancelled, so
						// an interrupted rebuild repeats on the next run.
						if (LocalBackupMain.getBooleanValue(storage.getName() + ".to_create_latest_backup_record"))
		{
							progress.setState(5);
							state = 5;
							notifyIfVisible(true);
			backupSet.rebuildLatest(this);
			if (!cancelled)
				LocalBackupMain.setBooleanValue(storage.getName() + ".to_create_latest_backup_record", false);
		}
		}

		BackupWriter writer = storage.getWriter();
		writer.initSession();
		copier = new FileBackupTask(this, writer);

		// The earlier transactional mode is saved here and restored just before returning.
		boolean transactional = backupSet
			.isTransactional();
		backupSet.setTransactional(false);

		backupSet.insertRecord(backupId,
			startTime);

		fileSet = new LocalBackupDatabase(storage, backupId);
		// update the associated backup id
		logRecord.setBackupRecordId(backupId);
		LocalBackupMain.getHistoryLog().updateEntry(logRecord);

		// queue the files for backup, leaving out the backup folder
		String destination = LocalBackupMain.getBackupDestination();
		BackupFileQueue bq = new BackupFileQueue();
		
		// Only the LongCube_backup folder under the destination is excluded from the queue, not
		// the whole destination.
		if (hasDestination)
			if (destination != null)
				bq.excludePath(destination 
					+ File.separator
					+ "LongCube_backup");
		
		// State 8 is announced with all counters at zero, so the view starts from a clean slate.
		progress.setState(8);
		state = 8;
		progress.setFilesFailed(countA);
		progress.setBytesSkipped(countSI);
		progress.setFilesCopied(countC);
		progress.setBytesBackedUp(copiedBytes);
		progress.setFilesSkipped(failedCount);
		notifyIfVisible(true);
		
		int countB = 0;
		
		while (bq.hasPending())
		{
			countB++;
			if (cancelled || stopRequested)
			{
				// stop parent loop
				break;
			}

			// The tenth-item throttle, checked after the cancel and stop checks.
			if ((countB % 10) == 0)
				if (mouseDetector != null)
					if (!detectorPaused)
					{
						try
						{
							Thread.sleep(sleepTime);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
			File current = bq.nextFile();

			// Null entries and entries deleted since they were queued are skipped without being
			// counted.
			if (current == null)
				continue;
			if (!current.exists())
				continue;
			
			if (current.isFile())
			{
				progress.setName(current.getAbsolutePath());
				this.currentFile = current.getAbsolutePath();
				progress.setBytesDeleted(0L);
				progress.setBytesProcessed(0L);
				long at = System.currentTimeMillis();
				if (at - lastAt > notifyInterval)
				{
					refreshView();
					lastAt = at;
				}

				// info for judging if file is different
				long fileTime = current.lastModified();
				long fileSize = current.length();
				// current backup info
				LatestBackupRecords.FileRecord currentInfo = backupSet
					.getRecord(current.getAbsolutePath());
				// record in the latest index storage
				LocalBackupDatabase.FileRecord validInfo = null;
				// When the session has no record for the path, the latest stored record is looked
				// up. A live one, neither deleted nor skipped, is copied into the session with
				// updateRecord, and the comparison below still uses it as validInfo.
				if (currentInfo == null)
				{
					validInfo = backupSet
					.getLatestRecord(current.getAbsolutePath());
					if (validInfo != null)
						if (!validInfo.isDeleted())
							if (!validInfo.isSkipped())
								// update latest backup record
								backupSet.updateRecord(validInfo);
				}
				
				// A file counts as new when neither record exists, or when the applicable record's
				// modified time or length differs, for example a 100-byte record against a
				// 120-byte file. A latest record marked deleted or skipped also makes the file
				// new.
				boolean isNewFile = false;
				if (currentInfo == null && validInfo == null)
					isNewFile = true;
				else if (currentInfo != null)
				{
					if (currentInfo.getLastModified() != fileTime
						|| currentInfo.getLength() != fileSize)
						isNewFile = true;
				}
				else if (validInfo != null)
				{
					if (validInfo.isDeleted()
						|| validInfo.isSkipped()
						|| validInfo.getLastModified() != fileTime
						|| validInfo.getLength() != fileSize)
						isNewFile = true;
				}

				boolean needsBackup = false;

				boolean backupSettingsIgnored = false;

				if (isNewFile)
					needsBackup = true;

				// simulate a restore when the diagnostics are due
				if (diagnosticsEnabled 
				    && diagnosticsRunTime < (startTime - diagnosticsInterval))
				{
					// Runs only when diagnostics are due. Every file with a latest record, changed
					// or not, is checked with checkDigest against the storage cache, and a failed
					// check forces a copy with backupSettingsIgnored set to true.
					if (validInfo == null)
						validInfo = backupSet
							.getLatestRecord(current.getAbsolutePath());

					if (validInfo != null)
					{
						progress.setStatusText(LocalizedStrings.localize("Simulating_restore_of_")
										+ current.getAbsolutePath() + LocalizedStrings.localize("_(")
										+ FileUtil.formatSize(current.length()) + LocalizedStrings.localize("_right_bracket_"));
						refreshView();
						if (!validInfo.checkDigest(storage.getCache(), this))
						{
							needsBackup = true;
							backupSettingsIgnored = true;
						}
					}
				}

				if (needsBackup)
				{
					// An extra throttle sleep comes before every copy, on top of the tenth-item
					// sleep.
					if (mouseDetector != null)
						if (!detectorPaused)
						{
							try
							{
								Thread.sleep(sleepTime);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						}
					
					countC++;
					progress.setFilesCopied(countC);

					progress.setStatusText(LocalizedStrings.localize("Backing_up_") + current.getAbsolutePath()
						+ LocalizedStrings.localize("_(") + FileUtil.formatSize(current.length()) + LocalizedStrings.localize(")"));
					// Refreshes again unless the interval check above already refreshed at this
					// same timestamp, so the new status text shows up.
					if (lastAt != at)
					{
						refreshView();
						lastAt = at;
					}

					String path = current.getAbsolutePath();
					// Paths of 4096 characters or more are reported on standard error and are
					// neither copied nor counted as skipped. Unreadable files are recorded as
					// skipped and set hadFailures. A cancel at this point leaves the loop before
					// the copy.
					if (path.length() < 4096)
					{
						if (current.canRead())
						{
							if (cancelled)
								break;
							copier.backupFile(current, backupSettingsIgnored);
						}
						else
						{
							fileSet.addSkippedFile(current);
							failedCount++;
							progress.setFilesSkipped(failedCount);
							hadFailures = true;
						}
					}
					else
					{
						System.err.println("File path is too long: "
							+ path);
					}
				}

				// The examined totals include every regular file reached, whether or not it was
				// copied.
				countA++;
				countSI += current.length();
				progress.setFilesFailed(countA);
				progress.setBytesSkipped(countSI);
			}
			else
			{
				// A directory goes into fileSet and into the session with size 0 and no hash only
				// when neither record exists; directories that are already known are left as they
				// are.
				LatestBackupRecords.FileRecord currentInfo = backupSet
					.getRecord(current.getAbsolutePath());
				// record in the latest index storage
				LocalBackupDatabase.FileRecord validInfo = null;
				if (currentInfo == null)
				{
					validInfo = backupSet
						.getLatestRecord(current.getAbsolutePath());
					if (validInfo != null)
						if (!validInfo.isDeleted())
							if (!validInfo.isSkipped())
								// update latest backup record
								backupSet.updateRecord(validInfo);
				}
				if (currentInfo != null || validInfo != null)
				{
				}
				else
				{
					String path = current.getAbsolutePath();
					if (path.length() < 4096)
					{
						fileSet.addFile(current);
						// record directory in the info file
						backupSet.recordFile(current, 0L, null);
					}
					else
					{
						System.err.println("File path is too long: "
							+ path);
					}
				}
			}
		}

		// Missing-file cleanup and the saved totals are both skipped on cancel.
		if (!cancelled)
			removeMissingFiles(backupSet, fileSet, storage);

		scanning = false;

		if (!cancelled)
		{
			LocalBackupMain.setIntValue("backup.list.number_of_files",
				countA);
			LocalBackupMain.setLongValue("backup.list.file_size",
				countSI);
			LocalBackupMain.setBooleanValue("backup.list.changed", false);
		}
		
		fileSet = null;
		backupSet.setTransactional(
			transactional);

		return !stopRequested;
	}

	/**
	 * Walks every rule root in a single pass, combining the status updates of
	 * scanWithAdvancedRules with the change check of backupWithRules. The setup matches
	 * backupWithRules, and the rule code decides which entries go on to the change check. It
	 * returns false only after a stop request.
	 */
	private boolean backupAllFiles(StorageBackend storage)
	{
		long lastAt = 0;
		// files and size found on the computer
		int countA = 0;
		long countSI = 0;

		// files newly marked as backed up
		int countB = 0;

		// files in backup set count and size
		int countB2 = 0;
		long countSInBackupSet = 0;

		// files and size examined for backup
		int examinedCount = 0;
		long examinedSize = 0;
		// files to back up
		int changedCount = 0;
		
		fileCount = 0;
		copiedBytes = 0;
		failedCount = 0;

		scanning = true;
		stopRequested = false;

		String destination = LocalBackupMain.getBackupDestination();
		
		storage.setPosition(startTime);
		storage.setReadOnly(true);

		backupSet = storage.getSession();
		if (!cancelled && !backupFailed && destinationConnected
			&& hasDestination)
		{
			if (LocalBackupMain.getBooleanValue(storage.getName() + ".to_create_latest_backup_record"))
			{
				progress.setState(5);
				state = 5;
				notifyIfVisible(true);
				backupSet.rebuildLatest(this);
				if (!cancelled)
					LocalBackupMain.setBooleanValue(storage.getName() + ".to_create_latest_backup_record", false);
			}
		}

		BackupWriter writer = storage.getWriter();
		writer.initSession();

		copier = new FileBackupTask(this, writer);
		
		boolean transactional = backupSet.isTransactional();
		backupSet.setTransactional(false);
		backupSet.insertRecord(backupId, startTime);
		
		fileSet = new LocalBackupDatabase(storage, backupId);

		// update the associated backup id
		logRecord.setBackupRecordId(backupId);
		LocalBackupMain.getHistoryLog().updateEntry(logRecord);

		progress.setState(8);
		state = 8;
		progress.setFilesFailed(examinedCount);
		progress.setBytesSkipped(examinedSize);
		progress.setFilesCopied(changedCount);
		progress.setBytesBackedUp(copiedBytes);
		progress.setFilesSkipped(failedCount);
		notifyIfVisible(true);
		
		// diagnosticsAtThisRun fixes the due decision before the walk, because the run time is
		// saved to the settings right away. The diagnosticsRunTime field is not updated, so run()
		// still treats diagnostics as due afterwards.
		boolean diagnosticsAtThisRun = false;
		try
		{
			if (diagnosticsEnabled
				&& diagnosticsRunTime <
						(startTime - diagnosticsInterval))
			{
				diagnosticsAtThisRun = true;
				LocalBackupMain.setLongValue("backup.diagnostics.run_time",
					startTime);
			}
		} catch (NumberFormatException e)
		{
		}

		int countC = 0;

		SortableNamedItem[] items = LocalBackupMain.getExclusionRules().buildFileEntries();

		if (items != null)
		{
			Arrays.sort(items);

			for (int i = 0; i < items.length; i++)
			{
				BackupFileScanner files = new BackupFileScanner(
					items[i].getLabel(),
					items[i].isSelected());

				files.setRuleSet(LocalBackupMain.getExclusionRules());
				// leave out the backup folder
				if (hasDestination)
					if (destination != null)
						files.addExclusion(destination + File.separator
								+ "LongCube_backup");

				// countC2 throttles every scanned entry and countC throttles each selected entry,
				// so a single entry can cause two sleeps.
				int countC2 = 0;
				while (files.hasNext())
				{
					countC2++;
					if (cancelled)
						break;
					if ((countC2 % 10) == 0)
						if (mouseDetector != null)
							if (!detectorPaused)
							{
								try
								{
									Thread.sleep(sleepTime);
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
								}
							}
					File file = files.next();
					boolean update = false;
					if (file == null)
						continue;
					countA++;
					countSI += file.length();
					progress.setName(file.getAbsolutePath());
					currentFile = file.getAbsolutePath();
					// number of files in computer
					progress.setFilesTotal(countA);
					// file size of computer
					progress.setTotalBytes(countSI);

					// Code 1 selects files and directories for examination and updates the status
					// of files. Code 2 selects without touching the status. Code 3 resets the
					// status to 0 and skips the entry.
					int t = LocalBackupMain.getExclusionRules()
						.matchFile(file);
					if (t == 1)
					{
						if (file.isFile())
						{
							if (LocalBackupMain.getFileStatus(file) != 2)
							{
								LocalBackupMain.setFileStatus(file,
									2);
								countB++;
								progress.setPendingCount(countB);
							}
							countB2++;
							countSInBackupSet
									+= file.length();
							update = true;
						}
						else
							update = true;
					}
					else if (t == 2)
					{
						update = true;
					}
					else if (t == 3)
					{
						if (LocalBackupMain.getFileStatus(file) != 0)
						{
							LocalBackupMain.setFileStatus(file, 0);
						}
						update = false;
					}
					// only files selected by the rules are examined
					if (!update)
						continue;
					countC++;
					// A stop request breaks only the loop for this root. The outer loop checks
					// only cancelled, so each later root is scanned up to its first selected
					// entry, where the same check breaks again.
					if (cancelled || stopRequested)
						// stop parent loop
						break;
					if ((countC % 10) == 0)
						if (mouseDetector != null)
							if (!detectorPaused)
							{
								try
								{
									Thread.sleep(sleepTime);
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
								}
							}
					if (!file.exists())
						continue;

					if (file.isFile())
					{
						progress.setName(file
								.getAbsolutePath());
						this.currentFile = file.getAbsolutePath();

						progress.setBytesDeleted(0L);
						progress.setBytesProcessed(0L);

						long at2 = System
								.currentTimeMillis();
						if (at2 - lastAt > notifyInterval)
						{
							refreshView();
							lastAt = at2;
						}

						// info for judging if file is different
						long fileTime = file.lastModified();
						long fileSize = file.length();
						// current backup info
						LatestBackupRecords.FileRecord currentInfo = backupSet
								.getRecord(file.getAbsolutePath());
						// record in the latest index storage
						LocalBackupDatabase.FileRecord validInfo = null;

						if (currentInfo == null)
						{
							validInfo = backupSet
									.getLatestRecord(file
											.getAbsolutePath());
							if (validInfo != null)
								if (!validInfo.isDeleted())
									if (!validInfo.isSkipped())
										// update latest backup record
										backupSet
												.updateRecord(validInfo);
						}

						boolean isNewFile = false;
						if (currentInfo == null
								&& validInfo == null)
							isNewFile = true;
						else if (currentInfo != null) {
							// For an unchanged file with a session record, a due diagnostics run
							// also compares it against the latest stored record. A missing latest
							// record, or a different modified time, marks the file as new.
							if (currentInfo.getLastModified() != fileTime
									|| currentInfo.getLength() != fileSize)
								isNewFile = true;
							// with the diagnostics due, also compare with the latest record
							if (!isNewFile && diagnosticsAtThisRun)
							{
								if (validInfo == null)
									validInfo = backupSet
											.getLatestRecord(file
													.getAbsolutePath());
								if (currentInfo != null
										&& validInfo == null)
								{
									isNewFile = true;
								}
								else if (currentInfo != null
										&& validInfo != null
										&& currentInfo.getLastModified() != validInfo.getLastModified())
								{
									isNewFile = true;
								}
							}
						} else if (validInfo != null) {
							if (validInfo.isDeleted()
									|| validInfo.isSkipped()
									|| validInfo.getLastModified() != fileTime
									|| validInfo.getLength() != fileSize)
								isNewFile = true;
						}

						boolean needsBackup = false;

						boolean ignored = false;

						// Unlike backupWithRules, the digest check here runs only for files not
						// already marked new.
						if (isNewFile)
							needsBackup = true;
						else if (diagnosticsAtThisRun)
						{
							// simulate a restore of the unchanged file
							if (validInfo == null)
								validInfo = backupSet
										.getLatestRecord(file
												.getAbsolutePath());

							if (validInfo != null)
							{
								progress.setStatusText(LocalizedStrings.localize("Simulating_restore_of_")
												+ file.getAbsolutePath() + LocalizedStrings.localize("_(")
												+ FileUtil.formatSize(file.length()) + LocalizedStrings.localize("_right_bracket_"));
								refreshView();
								if (!validInfo.checkDigest(storage.getCache(), this))
								{
									needsBackup = true;
									ignored = true;
								}
							}
						}

						if (needsBackup)
						{
							if (mouseDetector != null)
								if (!detectorPaused)
								{
									try
									{
										Thread.sleep(sleepTime);
									}
									catch (InterruptedException e)
									{
										e.printStackTrace();
									}
								}

							changedCount++;
							progress.setFilesCopied(changedCount);

							progress.setStatusText(LocalizedStrings.localize("Backing_up_")
											+ file.getAbsolutePath()
											+ LocalizedStrings.localize("_(")
									+ FileUtil
											.formatSize(file
													.length())
									+ LocalizedStrings.localize(")"));

							if (lastAt != at2)
							{
								refreshView();
								lastAt = at2;
							}

							String p = file.getAbsolutePath();
							// The same 4096-character limit and the same handling of unreadable
							// files as in backupWithRules.
							if (p.length() < 4096)
							{
								if (file.canRead())
								{
									if (cancelled)
										break;
									copier.backupFile(file, ignored);
								}
								else
								{
									fileSet
											.addSkippedFile(file);
									failedCount++;
									progress.setFilesSkipped(failedCount);
									hadFailures = true;
								}
							}
							else
							{
								System.err.println("File path is too long: "
										+ p);
							}
						}

						// Counted for every regular file that passed the rule check, whether or
						// not it was copied.
						examinedCount++;
						examinedSize
						+= file.length();
						progress
						.setFilesFailed(examinedCount);
						progress
						.setBytesSkipped(examinedSize);
					}
					else
					{
						LatestBackupRecords.FileRecord currentInfo = backupSet
								.getRecord(file.getAbsolutePath());
						// record in the latest index storage
						LocalBackupDatabase.FileRecord validInfo = null;
						if (currentInfo == null)
						{
							validInfo = backupSet
									.getLatestRecord(file
											.getAbsolutePath());
							if (validInfo != null)
								if (!validInfo.isDeleted())
									if (!validInfo
											.isSkipped())
										// update latest backup record
										backupSet
												.updateRecord(validInfo);
						}
						if (currentInfo != null || validInfo != null)
						{
						}
						else
						{
							String path = file
									.getAbsolutePath();
							if (path.length() < 4096)
							{
								fileSet
										.addFile(file);
								// record directory in the info file
								backupSet.recordFile(file, 0L, null);
							}
							else
							{
								System.err
										.println("File path is too long: "
												+ path);
							}
						}
					}
				}
				if (cancelled)
					break;
			}
		}

		if (!cancelled)
			removeMissingFiles(backupSet, fileSet, storage);

		scanning = false;

		// countA counts every non-null scanned entry, directories and code-3 entries included.
		// countB2 and countSInBackupSet cover only regular files that matched code 1.
		if (!cancelled)
		{
			LocalBackupMain.setIntValue("backup.system.number_of_files",
				countA);
			LocalBackupMain.setIntValue("backup.list.number_of_files",
				countB2);
			LocalBackupMain.setLongValue("backup.list.file_size",
				countSInBackupSet);
			LocalBackupMain.setBooleanValue("backup.list.changed", false);
		}

		LocalBackupMain.clearFileStatusCaches();

		fileSet = null;
		backupSet.setTransactional(
			transactional);

		return !stopRequested;
	}

	/**
	 * Active record ids are sorted ascending, and merging happens only when there are more ids
	 * than the configured maximum. A missing, unparsable or below-1 maximum disables merging. With
	 * seven ids and a maximum of five, mergeUpTo receives times[2], the third-smallest id. A
	 * failed merge only shows a dialog and does not mark the run as failed.
	 */
	private void mergeVersions(StorageBackend storage)
	{
		LocalBackupMain.getStorage().getSession().refresh();
		BackupCallback backupSet = storage.getSession();
		long[] times = backupSet.getActiveRecordIds();
		Arrays.sort(times);

		// the maximum number of versions to keep
		int versionCount = -1;
		try {
			versionCount = LocalBackupMain.getIntValue("backup.version.max_number");
		} catch (NumberFormatException e) {
		}

		if (versionCount >= 1)
		{
			if (times.length
				> versionCount)
			{

				progress.setState(9);
				state = 9;
				currentFile = null;
				notifyIfVisible(true);

				if (!backupSet.mergeUpTo(
						this,
								times[times.length
										- versionCount]))
				{
					JOptionPane.showMessageDialog(LocalBackupMain.getMainWindow(),
							LocalizedStrings.localize("Failed_to_merge_files_"),
							LocalizedStrings.localize("Merge_Backup_Files"),
								JOptionPane.INFORMATION_MESSAGE);
				}
			}
		}

	}

	/**
	 * Walks the entries under the index's "data" area and reconciles them with the metadata pool.
	 * A file with no metadata record is removed. A record whose digest and length no block
	 * references is removed and its link count set to 0. A count that differs is corrected: a
	 * stored 3 with 2 references becomes 2. Directories are ignored, and nothing happens when no
	 * storage is configured.
	 */
	public void cleanupIndex()
	{
		StorageBackend storage = LocalBackupMain.getStorage();
		if (storage == null)
			return;

		DestinationFilePool index = storage.getIndex().getMetadata();

		EntryQueue queue = new EntryQueue(storage.getIndex(), "data");
		
		int count = 0;
		
		while (queue.hasItems())
		{
			count++;

			StorageEntry dataFile = queue.next();
			// The normalized entry name is used both as the metadata lookup key and as the path to
			// remove.
			String hash = FileUtil.normalizePath(dataFile.getName());
			if (dataFile.isFile())
			{
				DestinationFilePool.DestinationRecord indexRecord = index.findByPath(hash);
				if (indexRecord == null)
				{
					// delete data that has no index record
					storage.getIndex().removeFile(hash);
				}
				else
				{
				int links = LocalBackupDatabase
					.countBlockDigest(indexRecord.getDigest(), indexRecord.getLength());
				if (links == 0)
				{
					storage.getIndex().removeFile(hash);
					index.setLinkCount(indexRecord.getDigest(), indexRecord.getLength(), 0);
				}
				else if (links != indexRecord.getLinkCount())
					index.setLinkCount(indexRecord.getDigest(), indexRecord.getLength(), links);
				}
			}
		}
	}

	public long getStartTime()
	{
		return startTime;
	}

	/**
	 * Only sets the flag. The loops notice it at their next check, and run() still performs its
	 * finishing steps, recording outcome 5 unless a higher-priority condition applies.
	 */
	public void cancel()
	{
		this.cancelled = true;
	}

	/**
	 * Returns the same flag as isCancelled().
	 */
	public boolean isCancelled2()
	{
		return cancelled;
	}

	@Override
	public boolean isCancelled()
	{
		return cancelled;
	}

	@Override
	public void onProgress(long processed)
	{
	}

	/**
	 * The same conditional sleep the loops perform inline: sleepTime milliseconds while a detector
	 * exists and is not paused.
	 */
	public void throttle()
	{
		if (mouseDetector != null)
			if (!detectorPaused)
			{
				try
				{
					Thread.sleep(sleepTime);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
	}
	
	public boolean isRunning()
	{
		return running;
	}

	/**
	 * Each call creates and starts a new detector with this task as its listener; run() calls
	 * stopMouseDetector() at the end of every run.
	 */
	public void startMouseDetector()
	{
		mouseDetector = new MouseDetector();
		mouseDetector.addListener(this);
		mouseDetector.start();
	}

	public void stopMouseDetector()
	{
		if (mouseDetector != null)
		{
			mouseDetector.shutdown();
			mouseDetector.removeListener(this);
			// Clearing the paused flag means a detector started later doesn't inherit a paused
			// state.
			detectorPaused = false;
			mouseDetector = null;
		}
	}
	

	/**
	 * Out-of-range indexes are ignored and keep the current sleep, unlike loadSleepTime, which
	 * falls back to index 2.
	 */
	public void setSleepTimeIndex(int index)
	{
		if (index >= 0 && index <= 4)
			sleepTime = BackupConstants.mouseThresholdsA[index];
	}
	
	public long getSleepTime()
	{
		return sleepTime;
	}

	@Override
	public void resume()
	{
		detectorPaused = false;
	}
	
	@Override
	public void pause()
	{
		detectorPaused = true;
	}

	/**
	 * Shows how much of the file being copied has been read. The processed byte count goes to
	 * setBytesDeleted, which the backup loops reset to 0 before each file.
	 */
	public synchronized void onFileRead(File file, long processed)
	{
		progress.setName(file.getAbsolutePath() + "   " + FileUtil.formatNumber(processed)
			+ LocalizedStrings.localize("_of_") + FileUtil.formatNumber(file.length()) + LocalizedStrings.localize("_read"));
		progress.setBytesDeleted(processed);
		progress.setBytesBackedUp(copiedBytes);
		
		refreshView();
	}

	/**
	 * The write-side counterpart: the processed count goes to setBytesProcessed, which is also
	 * reset to 0 before each file.
	 */
	public synchronized void onFileWritten(File file, long processed)
	{
		progress.setName(file.getAbsolutePath() + "   " + FileUtil.formatNumber(processed)
				+ LocalizedStrings.localize("_of_") + FileUtil.formatNumber(file.length()));
		progress.setBytesProcessed(processed);
		progress.setBytesBackedUp(copiedBytes);
		
		refreshView();
	}
	
	/**
	 * Progress hooks for storage operations. Each one abbreviates the path for display, copies it
	 * into currentFile and triggers a routine refresh.
	 */
	public void reportItemWithCounts(String path, int countC, int totalCount)
	{
		String f = FileUtil.abbreviatePath(path);
		progress.setName(f);
		currentFile = f;
		progress.setSkipCount(countC);
		progress.setPendingCount(totalCount);
		refreshView();
	}

	public void reportItem(String path, int totalCount)
	{
		String f = FileUtil.abbreviatePath(path);
		progress.setName(f);
		currentFile = f;
		progress.setCompletedCount(totalCount);
		refreshView();
	}


	public void reportStep(int step, int countC, String path, int totalCount)
	{
		String f = FileUtil.abbreviatePath(path);
		progress.setName(f);
		currentFile = f;
		progress.setProgress(step, countC, totalCount);
		refreshView();
	}


	/**
	 * Like reportItemWithCounts, and also shows the abbreviated path as the status text.
	 */
	public void reportItemWithCountsAndDone(String path, int countC, int totalCount)
	{
		String f = FileUtil.abbreviatePath(path);
		progress.setName(f);
		currentFile = f;
		progress.setSkipCount(countC);
		progress.setPendingCount(totalCount);
		progress.setStatusText(f);
		refreshView();
	}


}
