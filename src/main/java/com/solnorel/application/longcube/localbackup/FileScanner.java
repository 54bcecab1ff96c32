/*
 * Counts the files selected for backup and their total size, as a Runnable. run picks either a
 * rules-based walk or a walk of all queued files, based on a setting. Progress goes to listeners
 * at most about once per progressIntervalMs. On completion run saves the count, the size and a
 * cleared changed flag; after a cancel it only calls onCancelled. The rules-based walk also
 * updates each matched path's file status in LocalBackupMain.
 */
package com.solnorel.application.longcube.localbackup;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class FileScanner implements Runnable
{
	private int fileCount = 0;
	private long totalSize = 0;
	int lastIndex = 0;
	/**
	 * Minimum gap between progress callbacks, in milliseconds.
	 */
	private long progressIntervalMs = 1000;
	private boolean cancelRequested = false;
	private boolean running = false;
	private ArrayList<ScanListener> listeners = new ArrayList<ScanListener>();
	
	public FileScanner(){}
	
	public void addListener(ScanListener listener)
	{
		// Adding the same listener twice is ignored, so each listener is notified once per event.
		if(listeners.contains(listener))
		{
			return;
		}
		else
		{
			listeners.add(listener);
		}
	}
	
	public void removeListener(ScanListener listener)
	{
		if(listeners.contains(listener))
		{
			listeners.remove(listener);
		}
	}
	
	@Override
	public void run()
	{
		// A second call while a scan runs returns at once, without resetting counters or notifying
		// listeners.
		if(running)
		{
			return;
		}
		this.fileCount = 0;
		this.totalSize = 0;
		running = true;
		
		cancelRequested = false;
		
		if(LocalBackupMain.getBooleanValue("backup.scan_computer_using_advanced_rules"))
		{
			this.scanWithRules();
		}
		else
		{
			this.scanAllFiles();
		}
		// Totals are saved only when no cancel was requested, then every listener gets
		// onCompleted.
		if(!this.cancelRequested)
		{
			LocalBackupMain.setIntValue("backup.list.number_of_files", this.fileCount);
			LocalBackupMain.setLongValue("backup.list.file_size", this.totalSize);
			LocalBackupMain.setBooleanValue("backup.list.changed", false);
			for(int i = 0; i < this.listeners.size(); ++i)
			{
				this.listeners.get(i).onCompleted();
			}
		}
		else
		{
			for(int i = 0; i < this.listeners.size(); ++i)
			{
				this.listeners.get(i).onCancelled();
			}
		}
		this.running = false;
	}
	private void scanWithRules()
	{
		long lastMillisTime = 0;
		int status;
		File currentFile = null;
		int tempFileCount = 0; 
		int changedCount = 0;
		boolean hasStorage;
		if(LocalBackupMain.getStorage() == null)
		{
			hasStorage = false;
		}
		else
		{
			hasStorage = true;
		}
		
		String backupDestination = LocalBackupMain.getBackupDestination();
		
		com.solnorel.application.longcube.localbackup.ruleset.SortableNamedItem[] items = LocalBackupMain.getExclusionRules().buildFileEntries();
		if(items != null)
		{
			Arrays.sort(items);
			for(int i = 0; i < items.length; ++i)
			{
				if(com.solnorel.util.FileUtil.containsPath(backupDestination, items[i].getLabel()) == false)
				{
					BackupFileScanner scanner = new BackupFileScanner(items[i].getLabel(), items[i].isSelected());
					scanner.setRuleSet(LocalBackupMain.getExclusionRules());
					// The destination is excluded from the walk only when a storage is configured
					// and a destination is set.
					if(hasStorage && backupDestination != null)
					{
						scanner.addExclusion(backupDestination);
					}
					while(scanner.hasNext() == true)
					{
						++tempFileCount;
						// Checked per file here and again after each root, so a cancel also stops
						// the outer loop.
						if(this.cancelRequested)
						{
							break;
						}
						currentFile = scanner.next();
						if(currentFile == null)
						{
							continue;
						}
						
						status = LocalBackupMain.getExclusionRules().matchFile(currentFile);
						
						// 1: file is included, 3: file is excluded
						if(status == 1)
						{
							// Only regular files count toward the totals. An included file not
							// already at status 2 is set to 2.
							if(currentFile.isFile() == true)
							{
								int oldStatus = LocalBackupMain.getFileStatus(currentFile);
								if(oldStatus != 2)
								{
									LocalBackupMain.setFileStatus(currentFile, 2);
									++changedCount;
								}
								++this.fileCount;
								this.totalSize += currentFile.length();
							}
						}
						else if(status == 3)
						{
							// Excluded paths, files or folders alike, are reset to status 0. Other
							// match results leave the status untouched.
							if(LocalBackupMain.getFileStatus(currentFile) != 0)
							{
								LocalBackupMain.setFileStatus(currentFile, 0);
							}
						}
						
						long currentMillisTime = System.currentTimeMillis();
						// lastMillisTime starts at 0, so the first file always triggers a progress
						// call; later calls come after the interval has passed.
						if(currentMillisTime - lastMillisTime > this.progressIntervalMs)
						{
							lastMillisTime = currentMillisTime;
							for(int j = 0; j < this.listeners.size(); ++j)
							{
								this.listeners.get(j).onProgress(this.fileCount, this.totalSize);
							}
						}
						
					}
				}
				if(this.cancelRequested)
				{
					break;
				}				
			}
		}
		// Runs after a cancel too.
		LocalBackupMain.clearFileStatusCaches();
		
	}
	private void scanAllFiles()
	{
		long lastMillisTime = 0;
		int tempFileCount = 0; 
		File currentFile = null;
		String backupDestination = LocalBackupMain.getStringValue("backup.destination");
		
		com.solnorel.application.longcube.localbackup.backup.BackupFileQueue queue = new com.solnorel.application.longcube.localbackup.backup.BackupFileQueue();
		if(backupDestination != null)
		{
			// Only the LongCube_backup folder inside the destination is excluded here, whereas the
			// rules-based walk excludes the whole destination.
			queue.excludePath(backupDestination + java.io.File.separator + "LongCube_backup");
		}
		
		while(queue.hasPending() == true && !this.cancelRequested)
		{
			++tempFileCount;
			currentFile = queue.nextFile();
			if(currentFile != null)
			{
				// Counts only paths that still exist and are regular files. This walk changes no
				// file status.
				if(currentFile.exists() == true && currentFile.isFile() == true)
				{
					++this.fileCount;
					this.totalSize += currentFile.length();
				}
			}
			long currentMillisTime = System.currentTimeMillis();
			if(currentMillisTime - lastMillisTime > this.progressIntervalMs)
			{
				lastMillisTime = currentMillisTime;
				for(int j = 0; j < this.listeners.size(); ++j)
				{
					this.listeners.get(j).onProgress(this.fileCount, this.totalSize);
				}
			}
		}
	}
	public void cancel()
	{
		// Takes effect at the next check inside the walk. run then reports onCancelled instead of
		// saving totals.
		this.cancelRequested = true;
	}
	
	public boolean isRunning()
	{
		return this.running;
	}
	
}
