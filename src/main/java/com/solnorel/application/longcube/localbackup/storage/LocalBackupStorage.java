package com.solnorel.application.longcube.localbackup.storage;

import com.solnorel.application.longcube.localbackup.LocalBackupMain;
import com.solnorel.util.SystemInfo;

import java.io.IOException;

/**
 * Represents the local backup storage
 *
 */
public class LocalBackupStorage
	extends StorageBackend {

	public LocalBackupStorage(String name)
	{
		// pass the name to the StorageBackend
		super(name);

		// index must be built first because writer and cache both take it.
		index = new DirectoryBackupStorage(name);
		writer = new BackupWriter(this, index);
		cache = new BackupStore(this, index);
	}

	// -----------------------------------------------------------------------
	// StorageBackend implementation
	// -----------------------------------------------------------------------

	@Override
	public boolean isReady()
	{
		return index.isAvailable();
	}

	@Override
	public boolean prepare(boolean shutdown)
	{
		// not necessary to do anything for local storage
		return isReady();
	}

	@Override
	public boolean isComplete()
	{
		// Complete means the storage folder is writable, a stricter check than isReady's read
		// check.
		return index.isReachable();
	}

	@Override
	public boolean finish(boolean shutdown)
	{
		// not necessary to do anything for local storage
		return isComplete();
	}

	@Override
	public void writeBlock(long cost, int checksum, long timestamp)
		throws IOException
	{
		// record storage name, computer, backup date and logical time
		String computer = SystemInfo.getComputerName();
		// checksum and timestamp are not used; the time line comes from the logical clock instead.
		String costString = Long.toString(cost);
		String timeString = Long.toString(LocalBackupMain.getLogicalTime());
		// Line order: storage name, computer name, cost, logical time.
		String[] lines = {name, computer, costString, timeString};
		index.writeComputerName(lines);

		// update the last backup date
		LocalBackupMain.setLongValue("backup.last_backup_date." + name, cost);
	}

	/**
	 * Does nothing for local storage.
	 */
	@Override
	public void writeBlockAt(long cost, int checksum, long timestamp)
		throws IOException
	{
		// not used
	}

	@Override
	public void writeVerification(String[] lines)
		throws IOException
	{
		index.writeVerification(lines);
	}

	@Override
	public boolean hasPending()
	{
		// Shares the backup.record_modified flag with setReadOnly, so setReadOnly(true) makes this
		// return true.
		return LocalBackupMain.getBooleanValue("backup.record_modified");
	}

	@Override
	public void setReadOnly(boolean store)
	{
		LocalBackupMain.setBooleanValue("backup.record_modified", store);
	}
}
