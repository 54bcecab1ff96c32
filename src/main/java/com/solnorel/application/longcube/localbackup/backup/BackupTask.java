package com.solnorel.application.longcube.localbackup.backup;

import com.solnorel.application.longcube.LongCubePaths;
import com.solnorel.application.longcube.localbackup.BackupConstants;
import com.solnorel.application.longcube.localbackup.BackupException2;
import com.solnorel.application.longcube.localbackup.BackupFileScanner;
import com.solnorel.application.longcube.localbackup.BackupManager;
import com.solnorel.application.longcube.localbackup.BackupSet;
import com.solnorel.application.longcube.localbackup.ControlCenterFrame;
import com.solnorel.application.longcube.localbackup.LatestBackupRecords;
import com.solnorel.application.longcube.localbackup.LocalBackupDatabase;
import com.solnorel.application.longcube.localbackup.LocalBackupMain;
import com.solnorel.application.longcube.localbackup.LocalizedStrings;
import com.solnorel.application.longcube.localbackup.StorageCopyRequest;
import com.solnorel.application.longcube.localbackup.log.BackupLogEntry;
import com.solnorel.application.longcube.localbackup.restore.BackupRecordIterator;
import com.solnorel.application.longcube.localbackup.ruleset.SortableNamedItem;
import com.solnorel.application.longcube.localbackup.storage.BackupStorage;
import com.solnorel.application.longcube.localbackup.storage.BlockIndex;
import com.solnorel.application.longcube.localbackup.storage.EntryQueue;
import com.solnorel.application.longcube.localbackup.storage.StorageEntry;
import com.solnorel.application.longcube.localbackup.storage.StorageWriter;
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

public class BackupTask extends Observable implements ProgressCallback, Cancellable, Runnable
{	
	String infoPath = LongCubePaths.getLocalBackupDir() + File.separator + "info";
	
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
	private long startTime = System.currentTimeMillis();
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

	public void setRefreshPending(boolean refresh)
	{
		refreshPending = refresh;
	}

	public boolean isRefreshPending()
	{
		return refreshPending;
	}

	private void loadSleepTime()
	{
		int index = 2;
		
		try
		{
			index = LocalBackupMain.getIntSetting("backup.mouse_detector.sleep_time_index");
		}
		catch (NumberFormatException e)
		{
			
		}
		if (index >= 0 && index <= 4)
			sleepTime = BackupConstants.mouseThresholdsA[index];
		else
			sleepTime = BackupConstants.mouseThresholdsA[2];
	}


	private boolean scanAdvancedRules = false;
	private boolean deleteStale = false;
	private long deleteInterval = 0;
	private long deleteRunTime = 0;

	private boolean diagnosticsEnabled = true;
	private long diagnosticsInterval = 0;
	private long diagnosticsRunTime = 0;

	private void loadSettings()
	{
		BackupStorage storage = LocalBackupMain.getCurrentStorage();
		if (storage == null)
			hasDestination = false;
		else
		{
			hasDestination = true;
			if (storage.checkConnection(true))
				destinationConnected = true;
			else
			{
				destinationConnected = false;
				backupFailed = true;
				progress.setMessage(LocalizedStrings.get("Backup_storage_is_not_connected_"));
				refreshView();
			}
		}

		// copy the pending storage copy requests
		if (LocalBackupMain.hasStorageCopyRequests())
		{
			StorageCopyRequest[] storages = LocalBackupMain.getStorageCopyRequests();
			if (storages != null)
			{
			for (int n=0; n<storages.length; n++)
			{
				if (storages[n] != null &&
					!storages[n].isDone())
				{
					BackupStorage s = LocalBackupMain.getStorage(storages[n].getStorageName());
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
		scanAdvancedRules = LocalBackupMain.getBooleanSetting("backup.scan_computer_using_advanced_rules");
		deleteStale = LocalBackupMain.getBooleanSetting("backup.delete_files_not_in_backup_set_from_destination");
		String dInt = LocalBackupMain.getSetting("backup.delete_files_not_in_backup_set_from_destination.interval");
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
			deleteRunTime =
				Long.parseLong(
					LocalBackupMain.getSetting("backup.delete_files_not_in_backup_set_from_destination.runtime"));
		}
		catch (NumberFormatException e)
		{
		}

		diagnosticsEnabled = LocalBackupMain.getBooleanSetting("backup.diagnostics.enabled");
		dInt = LocalBackupMain.getSetting("backup.diagnostics.interval");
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
			diagnosticsRunTime = Long.parseLong(LocalBackupMain.getSetting("backup.diagnostics.run_time"));
		}
		catch (NumberFormatException e)
		{
		}
	}

	public void refreshView()
	{
		notifyIfVisible(false);
	}

	long notifyInterval = 500;

	public void notifyIfVisible(boolean force)
	{
		ControlCenterFrame f = LocalBackupMain.getControlCenterFrame(false, false);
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
		running=true;
		setRefreshPending(false);
		startTime = System.currentTimeMillis();
		LocalBackupMain.onBackupStarting();
		progress.setState(2);
		state = 2;
		currentFile = null;
		notifyIfVisible(true);
		LocalBackupMain.setBackupState(2);
		LocalBackupMain.prepareFolderInfo();
		LocalBackupMain.prepareFileInfo();
		
		// load settings
		loadSettings();

		LocalBackupMain.syncFileStatuses();

		// load current sleep time
		loadSleepTime();

		BackupManager backupManager = new BackupManager();
		BackupStorage storage = LocalBackupMain.getCurrentStorage();
		if (storage != null)
		{
			if (destinationConnected)
			{
				if (storage.open())
				{
					if (!backupManager.writeBackupInfo(storage, -1, -1L) &&
						!cancelled)
					{
						backupFailed = true;
					}
				}
			}
			else
				backupFailed = true;
		}

		LocalBackupMain.prepareBackupLog();

		backupId = LocalBackupMain.nextBackupId();
		logRecord = new BackupLogEntry("Backup", 1, "Backup", startTime, -1L,
			1, errorMessage, backupId);
		LocalBackupMain.getBackupLog().addEntry(logRecord);

		/*
		 * Backup computer using advanced rules
		 */

		if (!cancelled
			&& !backupFailed
			&& destinationConnected
			&& hasDestination
			&& scanAdvancedRules)
		{
			scanWithAdvancedRules();
			if (!cancelled)
				LocalBackupMain.setSetting("backup.scan_computer_using_advanced_rules", false);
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

		BackupStorage currentStorage = LocalBackupMain.getCurrentStorage();
		if (currentStorage != null)
			currentStorage.getBackupSet().load();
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
		}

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
						storage.setBackupTime(startTime);
						storage.setBackupRunning(true);
						if (!backupManager.writeBackupInfo(storage, processedCount, processedBytes))
							if (!cancelled)
								backupFailed = true;
					}
					else
						backupFailed = true;

		
		String message = "";
		if (destinationConnected)
		{
			if (backupFailed)
				try
				{
					if (hasLowFreeSpace())
						message = LocalizedStrings.get("Backup_destination_")
							+ LocalBackupMain.getBackupDestination()
							+ LocalizedStrings.get("_doesn_t_have_enough_free_space_");
				}
				catch (FileNotFoundException e)
				{
					message = LocalizedStrings.get("Backup_destination_")
						+ LocalBackupMain.getBackupDestination()
						+ LocalizedStrings.get("_is_not_found_");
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
		
		String msg = message + LocalizedStrings.get("Backed_up_colon_");
		if (processedCount == 1)
			msg = msg + processedCount
				+ LocalizedStrings.get("_File_comma_")
				+ FileUtil.formatSize(processedBytes);
		else
			msg = msg + FileUtil.formatNumber(processedCount)
				+ LocalizedStrings.get("_Files_comma_")
				+ FileUtil.formatSize(processedBytes);
		if (skippedCount > 0)
		{
			if (skippedCount == 1)
				msg = msg
					+ LocalizedStrings.get("_semicolon_Skipped_colon_")
					+ skippedCount
					+ LocalizedStrings.get("_file");
			else
				msg = msg
					+ LocalizedStrings.get("_semicolon_Skipped_colon_")
					+ FileUtil.formatNumber(skippedCount)
					+ LocalizedStrings.get("_files");
		}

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
		
		logRecord.setFinishTime(finishTime);
		logRecord.setStatus(status);
		logRecord.setMessage(msg);
		logRecord.setBackupId(backupId);
		LocalBackupMain.getBackupLog().updateEntry(logRecord);

		if (diagnosticsEnabled
			&& diagnosticsRunTime <
					(startTime - diagnosticsInterval))
		{
			LocalBackupMain.setSetting("backup.diagnostics.run_time",
				startTime);
		}

		LocalBackupMain.setSetting("backup.list.info_update_time", finishTime);

		/*
		 * Background backup finishes
		 */

		if (!hasDestination)
		{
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
		
		running=false;
		
		// stop the mouse detector
		stopMouseDetector();
		
		LocalBackupMain.setBackupState(0);
		LocalBackupMain.onBackupFinished();

		if (LocalBackupMain.isBackgroundMode())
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
			LocalBackupMain.updateStatusDisplay(); } });

		LocalBackupMain.updateSchedule();
		
		SwingUtilities.invokeLater(
			new Runnable() {
				@Override
				public void run() {
				if (LocalBackupMain.getControlCenter(false) != null)
					ControlCenterFrame.refresh(); } });
		
		if (hasDestination &&
			!destinationConnected)
		{
			LocalBackupMain.notifyStorageNotConnected();
		}
	}

	/**
	 * Scan the computer with the rule set and update the
	 * backup status of the files found.
	 */
	
	private void scanWithAdvancedRules()
	{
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

		SortableNamedItem[] items = LocalBackupMain.getRuleSet().getRootItems();

		if (items != null)
		{
			Arrays.sort(items);

			for (int i = 0; i < items.length; i++)
			{
				// skip roots inside the backup destination
				if (!FileUtil.isSubPath(destination, items[i].getPath()))
				{
					BackupFileScanner files = new BackupFileScanner(items[i].getPath(), items[i].getName());
					
					files.setRuleSet(LocalBackupMain.getRuleSet());
					if (hasDestination && destination != null)
						files.exclude(destination);

					int countC = 0;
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
						if (file == null)
							continue;  
						countB ++;
						countSI += file.length();
						progress.setCurrentFile(file.getAbsolutePath());
						currentFile = file.getAbsolutePath();
						// number of files in computer
						progress.setScannedCount(countB);
						// file size of computer
						progress.setScannedSize(countSI);

						int t = LocalBackupMain.getRuleSet().match(file);
						if (t == 1)
						{
							if (file.isFile())
							{
								if (LocalBackupMain.getBackupStatus(file) != 2)
								{
									LocalBackupMain.setBackupStatus(file, 2);
									countA++;
									progress.setMarkedCount(countA);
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
							if (LocalBackupMain.getBackupStatus(file) != 0)
								LocalBackupMain.setBackupStatus(file, 0);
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

		if (!cancelled)
		{
			LocalBackupMain.setSetting("backup.system.number_of_files",
				countB);
			LocalBackupMain.setSetting("backup.list.number_of_files",
				countB2);
			LocalBackupMain.setSetting("backup.list.file_size",
				countSI2);
			LocalBackupMain.setSetting("backup.list.changed", false);
		}
		LocalBackupMain.syncFileStatuses();
	}

	/**
	 * Delete files in the back up destination that are not in
	 * this backup set.
	 */

	private void deleteStaleFiles()
	{
		progress.setState(4);
		state = 4;
		currentFile = null;

		BackupStorage storage = LocalBackupMain.getCurrentStorage();

		storage.setBackupTime(startTime);
		storage.setBackupRunning(true);
		
		int countC = 0;
		
		if (destinationConnected && 
				deleteStale &&
				deleteRunTime < (startTime - deleteInterval))
		{
			storage.deleteFilesNotInBackupSet(this);

			if (!cancelled)
				LocalBackupMain.setSetting(
					"backup.delete_files_not_in_backup_set_from_destination.runtime",
					startTime);
		}
	}

	/**
	 * Examine the records of the backup set and remove
	 * the records of files that no longer exist.
	 */
	
	private void removeMissingFiles(BackupSet backupSet, LocalBackupDatabase fileSet, BackupStorage storage)
	{
		storage.setBackupTime(startTime);
		storage.setBackupRunning(true);

		long lastAt = 0;
		int countC = 0;
		int countD = 0;

		BackupRecordIterator toExamine =
			new BackupRecordIterator(backupSet.getRecords());

		progress.setState(6);
		state = 6;
		currentFile = null;
		
		int loopCount = 0;
		while (toExamine.hasNext())
		{
			loopCount++;
			if (cancelled)
				break;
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
			LatestBackupRecords.FileRecord current = toExamine.next();
			File currentPath = new File(current.getPath());
			if (current.isFile())
			{
				countC++;
				progress.setCurrentFile(currentPath.getAbsolutePath());
				this.currentFile = currentPath.getAbsolutePath();
				progress.setExaminedCount(countC);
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
		
		notifyIfVisible(true);
			
		if (!cancelled)
		{
			LocalBackupMain
				.setSetting(
					"backup.list.number_of_backed_up_files",
					countC);
		}
	}


	public boolean isScanning()
	{
		return scanning;
	}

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
		this.errorMessage = message;
	}
	
	public synchronized void recordFile(File file, long fileTime, long fileSize, String hashA, String[] hashesIJ, long[] sizeIJ)
	{
		fileSet.addFileBlocks(file, fileTime, fileSize, hashA, hashesIJ, sizeIJ);
		backupSet.recordFile(file, fileSize, hashA);

		fileCount++;
		copiedBytes += file.length();
		progress.setCopiedBytes(copiedBytes);
		
		refreshView();
	}
	
	public synchronized void recordSkipped(File file) 
	{
		fileSet.addSkippedFile(file);
		failedCount++;
		progress.setSkippedCount(failedCount);
		hadFailures = true;
	}

	public void onBackupError(StorageWriter writer, File file,
		Exception exception)
	{
		writer.reset();
		if (exception instanceof BackupException2)
		{
			exception.printStackTrace();
			JOptionPane.showMessageDialog(LocalBackupMain.isBackgroundMode() ? null : LocalBackupMain.getMainFrame(), exception
						.toString(), LocalizedStrings.get("error"),
						JOptionPane.ERROR_MESSAGE);
			stopRequested = true;
			errorMessage = exception.toString();
		}
		else if (exception instanceof NoSuchAlgorithmException)
		{
			exception.printStackTrace();
			JOptionPane.showMessageDialog(LocalBackupMain.isBackgroundMode() ? null : LocalBackupMain.getMainFrame(), exception
					.toString(), LocalizedStrings.get("error"),
					JOptionPane.ERROR_MESSAGE);
			stopRequested = true;
			errorMessage = exception.toString();
		}
		else if (exception instanceof NoSuchPaddingException)
		{
			exception.printStackTrace();
			JOptionPane.showMessageDialog(LocalBackupMain.isBackgroundMode() ? null : LocalBackupMain.getMainFrame(), 
				exception.toString(),
				LocalizedStrings.get("error"),
				JOptionPane.ERROR_MESSAGE);
			stopRequested = true;
			errorMessage = exception.toString();
		}
		else if (exception instanceof InvalidKeyException)
		{
			exception.printStackTrace();
			JOptionPane.showMessageDialog(LocalBackupMain.isBackgroundMode() ? null : LocalBackupMain.getMainFrame(), 
				exception.toString(),
				LocalizedStrings.get("error"),
				JOptionPane.ERROR_MESSAGE);
			stopRequested = true;
			errorMessage = exception.toString();
		}
		else if (exception instanceof InvalidAlgorithmParameterException)
		{
			exception.printStackTrace();
			JOptionPane.showMessageDialog(LocalBackupMain.isBackgroundMode() ? null : LocalBackupMain.getMainFrame(), 
				exception.toString(),
				LocalizedStrings.get("error"),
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
			progress.setSkippedCount(failedCount);
			hadFailures = true;
		}
	}

	BackupSet backupSet = null;
	LocalBackupDatabase fileSet = null;

	FileBackupTask copier = null;

	int fileCount = 0;
	long copiedBytes = 0;
	// the count of files that have been skipped
	int failedCount = 0;

	int processedCount = 0;
	long processedBytes = 0;
	int skippedCount = 0;

	int progressStep = 100;

	private boolean backupWithRules(BackupStorage storage)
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

		storage.setBackupTime(startTime);
		storage.setBackupRunning(true);

		backupSet = storage.getBackupSet();
			if (destinationConnected)
				if (hasDestination)
					if (!cancelled && !backupFailed)
					{
						if (LocalBackupMain.getBooleanSetting(storage.getName() + ".to_create_latest_backup_record"))
		{
							progress.setState(5);
							state = 5;
							notifyIfVisible(true);
			backupSet.rebuildRecords(this);
			if (!cancelled)
				LocalBackupMain.setSetting(storage.getName() + ".to_create_latest_backup_record", false);
		}
		}

		StorageWriter writer = storage.getWriter();
		writer.open();
		copier = new FileBackupTask(this, writer);

		boolean transactional = backupSet
			.isTransactional();
		backupSet.setTransactional(false);

		backupSet.setTimeRange(backupId,
			startTime);

		fileSet = new LocalBackupDatabase(storage, backupId);
		// update the associated backup id
		logRecord.setBackupId(backupId);
		LocalBackupMain.getBackupLog().updateEntry(logRecord);

		// queue the files for backup, leaving out the backup folder
		String destination = LocalBackupMain.getBackupDestination();
		BackupFileQueue bq = new BackupFileQueue();
		
		if (hasDestination)
			if (destination != null)
				bq.exclude(destination 
					+ File.separator
					+ "LongCube_backup");
		
		progress.setState(8);
		state = 8;
		progress.setBackupSetCount(countA);
		progress.setBackupSetSize(countSI);
		progress.setChangedCount(countC);
		progress.setCopiedBytes(copiedBytes);
		progress.setSkippedCount(failedCount);
		notifyIfVisible(true);
		
		int countB = 0;
		
		while (bq.hasNext())
		{
			countB++;
			if (cancelled || stopRequested)
			{
				// stop parent loop
				break;
			}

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
			File current = bq.next();

			if (current == null)
				continue;
			if (!current.exists())
				continue;
			
			if (current.isFile())
			{
				progress.setCurrentFile(current.getAbsolutePath());
				this.currentFile = current.getAbsolutePath();
				progress.setBytesRead(0L);
				progress.setBytesWritten(0L);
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
				if (currentInfo == null)
				{
					validInfo = backupSet
					.getLatestRecord(current.getAbsolutePath());
					if (validInfo != null)
						if (!validInfo.isRemoved())
							if (!validInfo.isIncomplete())
								// update latest backup record
								backupSet.updateRecord(validInfo);
				}
				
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
					if (validInfo.isRemoved()
						|| validInfo.isIncomplete()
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
					if (validInfo == null)
						validInfo = backupSet
							.getLatestRecord(current.getAbsolutePath());

					if (validInfo != null)
					{
						progress.setMessage(LocalizedStrings.get("Simulating_restore_of_")
										+ current.getAbsolutePath() + LocalizedStrings.get("_(")
										+ FileUtil.formatSize(current.length()) + LocalizedStrings.get("_right_bracket_"));
						refreshView();
						if (!validInfo.simulateRestore(storage.getReader(), this))
						{
							needsBackup = true;
							backupSettingsIgnored = true;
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
					
					countC++;
					progress.setChangedCount(countC);

					progress.setMessage(LocalizedStrings.get("Backing_up_") + current.getAbsolutePath()
						+ LocalizedStrings.get("_(") + FileUtil.formatSize(current.length()) + LocalizedStrings.get(")"));
					if (lastAt != at)
					{
						refreshView();
						lastAt = at;
					}

					String path = current.getAbsolutePath();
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
							progress.setSkippedCount(failedCount);
							hadFailures = true;
						}
					}
					else
					{
						System.err.println("File path is too long: "
							+ path);
					}
				}

				countA++;
				countSI += current.length();
				progress.setBackupSetCount(countA);
				progress.setBackupSetSize(countSI);
			}
			else
			{
				LatestBackupRecords.FileRecord currentInfo = backupSet
					.getRecord(current.getAbsolutePath());
				// record in the latest index storage
				LocalBackupDatabase.FileRecord validInfo = null;
				if (currentInfo == null)
				{
					validInfo = backupSet
						.getLatestRecord(current.getAbsolutePath());
					if (validInfo != null)
						if (!validInfo.isRemoved())
							if (!validInfo.isIncomplete())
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

		if (!cancelled)
			removeMissingFiles(backupSet, fileSet, storage);

		scanning = false;

		if (!cancelled)
		{
			LocalBackupMain.setSetting("backup.list.number_of_files",
				countA);
			LocalBackupMain.setSetting("backup.list.file_size",
				countSI);
			LocalBackupMain.setSetting("backup.list.changed", false);
		}
		
		fileSet = null;
		backupSet.setTransactional(
			transactional);

		return !stopRequested;
	}

	private boolean backupAllFiles(BackupStorage storage)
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
		
		storage.setBackupTime(startTime);
		storage.setBackupRunning(true);

		backupSet = storage.getBackupSet();
		if (!cancelled && !backupFailed && destinationConnected
			&& hasDestination)
		{
			if (LocalBackupMain.getBooleanSetting(storage.getName() + ".to_create_latest_backup_record"))
			{
				progress.setState(5);
				state = 5;
				notifyIfVisible(true);
				backupSet.rebuildRecords(this);
				if (!cancelled)
					LocalBackupMain.setSetting(storage.getName() + ".to_create_latest_backup_record", false);
			}
		}

		StorageWriter writer = storage.getWriter();
		writer.open();

		copier = new FileBackupTask(this, writer);
		
		boolean transactional = backupSet.isTransactional();
		backupSet.setTransactional(false);
		backupSet.setTimeRange(backupId, startTime);
		
		fileSet = new LocalBackupDatabase(storage, backupId);

		// update the associated backup id
		logRecord.setBackupId(backupId);
		LocalBackupMain.getBackupLog().updateEntry(logRecord);

		progress.setState(8);
		state = 8;
		progress.setBackupSetCount(examinedCount);
		progress.setBackupSetSize(examinedSize);
		progress.setChangedCount(changedCount);
		progress.setCopiedBytes(copiedBytes);
		progress.setSkippedCount(failedCount);
		notifyIfVisible(true);
		
		boolean diagnosticsAtThisRun = false;
		try
		{
			if (diagnosticsEnabled
				&& diagnosticsRunTime <
						(startTime - diagnosticsInterval))
			{
				diagnosticsAtThisRun = true;
				LocalBackupMain.setSetting("backup.diagnostics.run_time",
					startTime);
			}
		} catch (NumberFormatException e)
		{
		}

		int countC = 0;

		SortableNamedItem[] items = LocalBackupMain.getRuleSet().getRootItems();

		if (items != null)
		{
			Arrays.sort(items);

			for (int i = 0; i < items.length; i++)
			{
				BackupFileScanner files = new BackupFileScanner(
					items[i].getPath(),
					items[i].getName());

				files.setRuleSet(LocalBackupMain.getRuleSet());
				// leave out the backup folder
				if (hasDestination)
					if (destination != null)
						files.exclude(destination + File.separator
								+ "LongCube_backup");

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
					progress.setCurrentFile(file.getAbsolutePath());
					currentFile = file.getAbsolutePath();
					// number of files in computer
					progress.setScannedCount(countA);
					// file size of computer
					progress.setScannedSize(countSI);

					int t = LocalBackupMain.getRuleSet()
						.match(file);
					if (t == 1)
					{
						if (file.isFile())
						{
							if (LocalBackupMain.getBackupStatus(file) != 2)
							{
								LocalBackupMain.setBackupStatus(file,
									2);
								countB++;
								progress.setMarkedCount(countB);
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
						if (LocalBackupMain.getBackupStatus(file) != 0)
						{
							LocalBackupMain.setBackupStatus(file, 0);
						}
						update = false;
					}
					// only files selected by the rules are examined
					if (!update)
						continue;
					countC++;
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
						progress.setCurrentFile(file
								.getAbsolutePath());
						this.currentFile = file.getAbsolutePath();

						progress.setBytesRead(0L);
						progress.setBytesWritten(0L);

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
								if (!validInfo.isRemoved())
									if (!validInfo.isIncomplete())
										// update latest backup record
										backupSet
												.updateRecord(validInfo);
						}

						boolean isNewFile = false;
						if (currentInfo == null
								&& validInfo == null)
							isNewFile = true;
						else if (currentInfo != null) {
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
							if (validInfo.isRemoved()
									|| validInfo.isIncomplete()
									|| validInfo.getLastModified() != fileTime
									|| validInfo.getLength() != fileSize)
								isNewFile = true;
						}

						boolean needsBackup = false;

						boolean ignored = false;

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
								progress.setMessage(LocalizedStrings.get("Simulating_restore_of_")
												+ file.getAbsolutePath() + LocalizedStrings.get("_(")
												+ FileUtil.formatSize(file.length()) + LocalizedStrings.get("_right_bracket_"));
								refreshView();
								if (!validInfo.simulateRestore(storage.getReader(), this))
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
							progress.setChangedCount(changedCount);

							progress.setMessage(LocalizedStrings.get("Backing_up_")
											+ file.getAbsolutePath()
											+ LocalizedStrings.get("_(")
									+ FileUtil
											.formatSize(file
													.length())
									+ LocalizedStrings.get(")"));

							if (lastAt != at2)
							{
								refreshView();
								lastAt = at2;
							}

							String p = file.getAbsolutePath();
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
									progress.setSkippedCount(failedCount);
									hadFailures = true;
								}
							}
							else
							{
								System.err.println("File path is too long: "
										+ p);
							}
						}

						examinedCount++;
						examinedSize
						+= file.length();
						progress
						.setBackupSetCount(examinedCount);
						progress
						.setBackupSetSize(examinedSize);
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
								if (!validInfo.isRemoved())
									if (!validInfo
											.isIncomplete())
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

		if (!cancelled)
		{
			LocalBackupMain.setSetting("backup.system.number_of_files",
				countA);
			LocalBackupMain.setSetting("backup.list.number_of_files",
				countB2);
			LocalBackupMain.setSetting("backup.list.file_size",
				countSInBackupSet);
			LocalBackupMain.setSetting("backup.list.changed", false);
		}

		LocalBackupMain.syncFileStatuses();

		fileSet = null;
		backupSet.setTransactional(
			transactional);

		return !stopRequested;
	}

	private void mergeVersions(BackupStorage storage)
	{
		LocalBackupMain.getCurrentStorage().getBackupSet().load();
		BackupSet backupSet = storage.getBackupSet();
		long[] times = backupSet.getVersionTimes();
		Arrays.sort(times);

		// the maximum number of versions to keep
		int versionCount = -1;
		try {
			versionCount = LocalBackupMain.getIntSetting("backup.version.max_number");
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

				if (!backupSet.mergeVersions(
						this,
								times[times.length
										- versionCount]))
				{
					JOptionPane.showMessageDialog(LocalBackupMain.getMainFrame(),
							LocalizedStrings.get("Failed_to_merge_files_"),
							LocalizedStrings.get("Merge_Backup_Files"),
								JOptionPane.INFORMATION_MESSAGE);
				}
			}
		}

	}

	public void cleanupIndex()
	{
		BackupStorage storage = LocalBackupMain.getCurrentStorage();
		if (storage == null)
			return;

		BlockIndex index = storage.getDataStore().getIndex();

		EntryQueue queue = new EntryQueue(storage.getDataStore(), "data");
		
		int count = 0;
		
		while (queue.hasNext())
		{
			count++;

			StorageEntry dataFile = queue.next();
			String hash = FileUtil.getBaseName(dataFile.getName());
			if (dataFile.isFile())
			{
				BlockIndex.Entry indexRecord = index.find(hash);
				if (indexRecord == null)
				{
					// delete data that has no index record
					storage.getDataStore().delete(hash);
				}
				else
				{
				int links = LocalBackupDatabase
					.countLinks(indexRecord.getHash(), indexRecord.getSize());
				if (links == 0)
				{
					storage.getDataStore().delete(hash);
					index.setLinks(indexRecord.getHash(), indexRecord.getSize(), 0);
				}
				else if (links != indexRecord.getLinks())
					index.setLinks(indexRecord.getHash(), indexRecord.getSize(), links);
				}
			}
		}
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void cancel()
	{
		this.cancelled = true;
	}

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
			detectorPaused = false;
			mouseDetector = null;
		}
	}
	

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

	public synchronized void onFileRead(File file, long processed)
	{
		progress.setCurrentFile(file.getAbsolutePath() + "   " + FileUtil.formatNumber(processed)
			+ LocalizedStrings.get("_of_") + FileUtil.formatNumber(file.length()) + LocalizedStrings.get("_read"));
		progress.setBytesRead(processed);
		progress.setCopiedBytes(copiedBytes);
		
		refreshView();
	}

	public synchronized void onFileWritten(File file, long processed)
	{
		progress.setCurrentFile(file.getAbsolutePath() + "   " + FileUtil.formatNumber(processed)
				+ LocalizedStrings.get("_of_") + FileUtil.formatNumber(file.length()));
		progress.setBytesWritten(processed);
		progress.setCopiedBytes(copiedBytes);
		
		refreshView();
	}
	
	public void reportItemWithCounts(String path, int countC, int totalCount)
	{
		String f = FileUtil.abbreviatePath(path);
		progress.setCurrentFile(f);
		currentFile = f;
		progress.setStepValue(countC);
		progress.setStepMaximum(totalCount);
		refreshView();
	}

	public void reportItem(String path, int totalCount)
	{
		String f = FileUtil.abbreviatePath(path);
		progress.setCurrentFile(f);
		currentFile = f;
		progress.setItemTotal(totalCount);
		refreshView();
	}


	public void reportStep(int step, int countC, String path, int totalCount)
	{
		String f = FileUtil.abbreviatePath(path);
		progress.setCurrentFile(f);
		currentFile = f;
		progress.setStepProgress(step, countC, totalCount);
		refreshView();
	}


	public void reportItemWithCountsAndDone(String path, int countC, int totalCount)
	{
		String f = FileUtil.abbreviatePath(path);
		progress.setCurrentFile(f);
		currentFile = f;
		progress.setStepValue(countC);
		progress.setStepMaximum(totalCount);
		progress.setMessage(f);
		refreshView();
	}


}
