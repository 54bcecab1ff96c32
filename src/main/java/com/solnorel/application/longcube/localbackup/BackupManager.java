/*
 * Writes the backup's own bookkeeping files into the storage's "info" folder and reads them back
 * when restoring from a storage. The files are the rules, the file list, the record index, a
 * database and a file-pool export for the latest record, and an id list. The FileRecord in engine
 * keeps one entry per uploaded info file: local path, name in storage, size, modification time,
 * file id and checksum. backupToStorage adds entries and then uploads that list itself, and
 * loadFromStorage imports it again. Before writing, each entry is checked against the storage
 * cache, and any mismatch wipes both the list and the storage's info entries so this run rebuilds
 * them. Static helpers test for, and rename aside, local configuration files.
 */
package com.solnorel.application.longcube.localbackup;

import java.io.File;

public class BackupManager
{
	/**
	 * Entries for the uploaded info files. Each successful upload in backupToStorage adds one, the
	 * whole list is exported as backup_info_file_list, and loadFromStorage refills it from that
	 * file.
	 */
	private FileRecord engine = new FileRecord();
	// True when any recorded info file no longer verifies against the storage cache
	private boolean needsRepair(com.solnorel.application.longcube.localbackup.storage.StorageBackend storage)
	{
		com.solnorel.application.longcube.localbackup.storage.BackupStore store = storage.getCache();
		FileRecord.BackupFileRecord[] records = this.engine.loadAll();
		boolean result = false;
		// The loop stops at the first entry that fails. With no entries recorded the result stays
		// false, so no repair happens.
		for(int i = 0; i < records.length; ++i)
		{
			if(!store.verifyBackup(records[i], null))
			{
				result = true;
				break;
			}
		}
		return result;
	}
	/**
	 * Uploads the info files in a fixed order. It returns false as soon as an upload yields no
	 * results or a listed exception is caught. It returns true on success, and also when the
	 * storage is not complete, in which case nothing is written. Entries saved to engine before a
	 * failure stay in the list.
	 */
	public boolean backupToStorage(com.solnorel.application.longcube.localbackup.storage.StorageBackend storage, int lastBlockId, long logicalTime)
	{
		// Read before any upload or purge. It is handed to writeBlock only at the very end, after
		// every file is in place.
		long compatibilityLevel = storage.getPosition();
		boolean freshlyPurged = false;
		com.solnorel.application.longcube.localbackup.storage.DestinationFilePool filePool = storage.getIndex().getMetadata();
		// On a failed check the local entry list is cleared, every storage entry under "info/" is
		// removed, and the saved info logical time is reset to 0. freshlyPurged then makes both
		// per-record exports below drop old data first.
		if(this.needsRepair(storage) == true)
		{
			// Cleared before the storage entries go, so the id list uploaded at the end names only
			// files written by this run.
			this.engine.clear();
			com.solnorel.application.longcube.localbackup.storage.BackupStorage storageDevice = storage.getIndex();
			com.solnorel.application.longcube.localbackup.storage.StorageEntry[] entries = storageDevice.listEntries("info/");
			if(entries != null)
			{
				for(int i = 0; i < entries.length; ++i)
				{
					storageDevice.removeFile(entries[i].getName());
				}
			}
			// Zero stays until both per-record files below have been uploaded, which sets it to
			// the current logical time.
			LocalBackupMain.setBackupInfoSaveLogicalTime(0);
			freshlyPurged = true;
		}
		// Local sources shared by all storages. The index and per-record temp files below live
		// instead in a subfolder named after the storage.
		String rulesFilePath = com.solnorel.application.longcube.localbackup.BackupConstants.secondaryInfoDirectory + java.io.File.separator + "rules.xml";
		String fileListPath = com.solnorel.application.longcube.localbackup.BackupConstants.secondaryInfoDirectory + java.io.File.separator + "backup_list.abl";
		if(storage != null && storage.isComplete() == true)
		{
			com.solnorel.application.longcube.localbackup.storage.BackupWriter writer = storage.getWriter();
			// Paths inside the storage, each relative to its root and kept under info.
			String rulesFile = "info" + java.io.File.separator + "rules.xml";
			String fileListFile = "info" + java.io.File.separator + "backup_list.abl";
			String indexFile = "info" + java.io.File.separator + "backup_record_index.bri";
			String idListFile = "info" + java.io.File.separator + "backup_info_file_list";
			// Creates the root and the info folder before any upload, so every named backup below
			// has its parent.
			writer.makeDirs("/");
			writer.makeDirs("info" + java.io.File.separator);
			try
			{
				String key_iv = null;
				String verification = null;
				String password_encrypted_key = null;
				key_iv = LocalBackupMain.getStringValue("backup.security.key_iv");
				verification = LocalBackupMain.getStringValue("backup.security.verification");
				password_encrypted_key = LocalBackupMain.getStringValue("backup.security.password_encrypted_key");
				// Written in this order. loadFromStorage reads the first, second and third lines
				// of the verification file back into the same three settings.
				storage.writeVerification(new String[] {key_iv, verification, password_encrypted_key});
				File destFile = new File(rulesFilePath);
				// Rules and file list are optional: a missing local file is skipped, but an
				// existing one whose upload returns null aborts the whole run.
				if(destFile.exists() == true)
				{
					com.solnorel.application.longcube.localbackup.storage.BackupResult[] results = writer.backupNamed(rulesFile, destFile, true, false);
					if(results == null)
					{
						return false;
					}
					// Only the first result is kept. Its file id and checksum are what needsRepair
					// later verifies this entry with.
					this.engine.save(rulesFilePath, rulesFile, destFile.length(), destFile.lastModified(), results[0].getFileId(), results[0].getChecksum());
				}
				destFile = new File(fileListPath);
				if(destFile.exists() == true)
				{
					com.solnorel.application.longcube.localbackup.storage.BackupResult[] results = writer.backupNamed(fileListFile, destFile, true, false);
					if(results == null)
					{
						return false;
					}
					this.engine.save(fileListPath, fileListFile, destFile.length(), destFile.lastModified(), results[0].getFileId(), results[0].getChecksum());
				}
				// The index is exported fresh from the session on every run into the storage's
				// subfolder, then uploaded and recorded. If deleting the temp file fails, it is
				// deleted when the JVM exits instead.
				String tempPath = com.solnorel.application.longcube.localbackup.BackupConstants.secondaryInfoDirectory + java.io.File.separator + storage.getName() + java.io.File.separator + "backup_record_index.bri";
				destFile = new File(tempPath);
				com.solnorel.application.longcube.localbackup.BackupCallback cache =  storage.getSession();
				cache.getRecordIndex().exportToFile(destFile);
				com.solnorel.application.longcube.localbackup.storage.BackupResult[] results = writer.backupNamed(indexFile, destFile, true, false);
				if(results == null)
				{
					return false;
				}
				this.engine.save(tempPath, indexFile, destFile.length(), destFile.lastModified(), results[0].getFileId(), results[0].getChecksum());
				if(destFile.delete() != true)
				{
					destFile.deleteOnExit();
				}
				long maxBackupId = cache.getLatestRecordId();
				// Per-record files are written only when a record id above 0 exists and the
				// storage reports pending work; otherwise the saved info logical time is not
				// touched. Example: with latest id 42 the uploads are info/42.brl from that
				// record's database and info/42.dfp from the file pool.
				if(maxBackupId > 0 && storage.hasPending())
				{
					String fileName = maxBackupId + ".brl";
					tempPath = com.solnorel.application.longcube.localbackup.BackupConstants.secondaryInfoDirectory + java.io.File.separator + storage.getName() + java.io.File.separator + fileName;
					destFile = new File(tempPath);
					// Runs only when this call has just wiped the info folder, so the export is
					// taken after deleted rows are purged.
					if(freshlyPurged)
					{
						LocalBackupDatabase.purgeDeleted();
					}
					cache.getDatabase(maxBackupId).exportToFile(destFile);
					String backupFileName = "info" + java.io.File.separator + fileName;
					results = writer.backupNamed(backupFileName, destFile, true, false);
					if(results == null)
					{
						return false;
					}
					this.engine.save(tempPath, backupFileName, destFile.length(), destFile.lastModified(), results[0].getFileId(), results[0].getChecksum());
					if(destFile.delete() != true)
					{
						destFile.deleteOnExit();
					}
					// Same id, .dfp extension. After a purge, unreferenced pool entries are
					// dropped before the export.
					String rulFileName = maxBackupId + ".dfp";
					tempPath = com.solnorel.application.longcube.localbackup.BackupConstants.secondaryInfoDirectory + java.io.File.separator + storage.getName() + java.io.File.separator + rulFileName;
					destFile = new File(tempPath);
					if(freshlyPurged)
					{
						filePool.purgeUnreferenced();
					}
					filePool.exportIndex(destFile);
					String ruleFileName = "info" + java.io.File.separator + rulFileName;
					results = writer.backupNamed(ruleFileName, destFile, true, false);
					if(results == null)
					{
						return false;
					}
					else
					{
						this.engine.save(tempPath, ruleFileName, destFile.length(), destFile.lastModified(), results[0].getFileId(), results[0].getChecksum());
						if(destFile.delete() != true)
						{
							destFile.deleteOnExit();
						}
					}
					// Set only after both per-record uploads succeed.
					LocalBackupMain.setBackupInfoSaveLogicalTime(LocalBackupMain.getLogicalTime());
				}
				// Exported last, so it lists every entry saved above. The id list itself is never
				// added to engine.
				tempPath = com.solnorel.application.longcube.localbackup.BackupConstants.secondaryInfoDirectory + java.io.File.separator + storage.getName() + java.io.File.separator + "backup_info_file_list";
				destFile = new File(tempPath);
				this.engine.exportToFile(destFile);
				results = writer.backupNamed(idListFile, destFile, true, false);
				if(results == null)
				{
					return false;
				}
				if(destFile.delete() != true)
				{
					destFile.deleteOnExit();
				}
				// Reached only when every upload succeeded. The block gets the values captured at
				// entry, the read-only flag is cleared, and the logical time advances.
				storage.writeBlock(compatibilityLevel, lastBlockId, logicalTime);
				storage.setReadOnly(false);
				LocalBackupMain.advanceLogicalTime();
			}
			catch(com.solnorel.application.longcube.localbackup.BackupException2 ex)
			{
				ex.printStackTrace();
				return false;
			}
			catch(java.security.NoSuchProviderException ex)
			{
				ex.printStackTrace();
				return false;
			}
			catch(java.io.IOException ex)
			{
				ex.printStackTrace();
				return false;
			}
			catch(java.security.NoSuchAlgorithmException ex)
			{
				ex.printStackTrace();
				return false;
			}
			catch(javax.crypto.NoSuchPaddingException ex)
			{
				ex.printStackTrace();
				return false;
			}
			catch(java.security.InvalidKeyException ex)
			{
				ex.printStackTrace();
				return false;
			}
			catch(java.security.InvalidAlgorithmParameterException ex)
			{
				ex.printStackTrace();
				return false;
			}
			catch(CloneNotSupportedException ex)
			{
				ex.printStackTrace();
				return false;
			}
		}
		// Also returned when the storage is not complete, with nothing written.
		return true;
	}
	
	public boolean isAvailable()
	{
		return true;
	}
	
	/**
	 * Restores local state from a storage's info folder in steps. The steps are: verification
	 * values, optionally the rules and file list, the record index, the engine's id list, then
	 * each active record's .brl database and .dfp pool index. The loader thread is polled between
	 * steps and inside both per-record loops. A cancel returns false and leaves the earlier steps
	 * applied. A per-record failure only logs "failed" and continues, while the other listed
	 * exceptions end the call with false. On full success the storage is flagged to create a
	 * latest backup record.
	 */
	public boolean loadFromStorage(com.solnorel.application.longcube.localbackup.restore.RestoreLoaderThread loaderThread, com.solnorel.application.longcube.localbackup.storage.StorageBackend storage, com.solnorel.application.longcube.localbackup.restore.RestorePanel restorePanel)
	{
		com.solnorel.application.longcube.localbackup.storage.DestinationFilePool filePool = storage.getIndex().getMetadata();
		restorePanel.appendLogLine(LocalizedStrings.localize("loading_backup_records"));
		restorePanel.setStatus(LocalizedStrings.localize("loading_backup_records_id") + storage.getName() + LocalizedStrings.localize(")"));
		restorePanel.appendLogLine(LocalizedStrings.localize("loading_backup_records_id") + storage.getName() + LocalizedStrings.localize(")"));
		com.solnorel.application.longcube.localbackup.storage.BackupStore store = storage.getCache();
		// Without a cache nothing can be read, so the call fails before any local file is written.
		if(store == null)
		{
			return false;
		}
		// The verification copy lands in the app's local backup directory and stays there. The
		// index and record temp files below are deleted after import.
		String verificationFilePath = com.solnorel.application.longcube.AppConfig.getLocalBackupDir() + java.io.File.separator + "verification";
		String rulesFilePath = com.solnorel.application.longcube.localbackup.BackupConstants.secondaryInfoDirectory + java.io.File.separator + "rules.xml";
		String fileListFilePath = com.solnorel.application.longcube.localbackup.BackupConstants.secondaryInfoDirectory + java.io.File.separator + "backup_list.abl";
		String indexFilePath = com.solnorel.application.longcube.localbackup.BackupConstants.secondaryInfoDirectory + java.io.File.separator + storage.getName() + java.io.File.separator + "backup_record_index.bri";
		String idListFilePath = com.solnorel.application.longcube.localbackup.BackupConstants.secondaryInfoDirectory + java.io.File.separator + storage.getName() + java.io.File.separator + "backup_info_file_list";
		File destFile = null;
		String verificationFile = "info" + java.io.File.separator + "verification";
		String rulesFile = "info" + java.io.File.separator + "rules.xml";
		String fileListFile = "info" + java.io.File.separator + "backup_list.abl";
		String indexFile = "info" + java.io.File.separator + "backup_record_index.bri";
		String idListFile = "info" + java.io.File.separator + "backup_info_file_list";
		try
		{
			if(loaderThread.isCancelled() == true)
			{
				return false;
			}
			restorePanel.setStatus(LocalizedStrings.localize("checking_verification_information"));
			restorePanel.appendLog(LocalizedStrings.localize("checking_verification_information"));
			destFile = new File(verificationFilePath);
			// Copied as stored, whereas every other info file goes through decryptToFile.
			store.copyToFile(verificationFile, destFile, -1);
			
			String[] lines = com.solnorel.util.FileUtil.readLines(destFile);
			// No lines, or fewer than three, makes the file unusable: an error dialog is shown and
			// loading stops.
			if(lines == null || lines.length < 3)
			{
				javax.swing.JOptionPane.showMessageDialog(LocalBackupMain.getMainWindow(), LocalizedStrings.localize("verification_file_in_backup_storage_is_corrupted"), LocalizedStrings.localize("error"), javax.swing.JOptionPane.ERROR_MESSAGE);
				restorePanel.appendLogLine(LocalizedStrings.localize("failed"));
				return false;
			}
			LocalBackupMain.setStringValue("backup.security.key_iv", lines[0]);
			LocalBackupMain.setStringValue("backup.security.verification", lines[1]);
			LocalBackupMain.setStringValue("backup.security.password_encrypted_key", lines[2]);
			
			restorePanel.setStatus("");
			restorePanel.appendLogLine(LocalizedStrings.localize("finished"));
			
			if(loaderThread.isCancelled() == true)
			{
				return false;
			}
			restorePanel.setStatus(LocalizedStrings.localize("updating_files_to_back_up"));
			restorePanel.appendLog(LocalizedStrings.localize("updating_files_to_back_up"));
			// Stays 0 when reading the setting throws NumberFormatException, and 0 counts as never
			// updated.
			long infoUpdateLogicalTime = 0;
			try{
				infoUpdateLogicalTime = LocalBackupMain.getLongValue("backup.list.info_update_time");
			}catch(NumberFormatException e){}
			
			// The stored selection is only replaced without asking when it is not newer than the backup's
			boolean shouldUpdateInfo = false;
			// Example: a saved update time of 500 and a storage position of 600 replaces without
			// asking. With position 400 the user is asked, and No keeps the local rules and list.
			if(infoUpdateLogicalTime == 0)
			{
				shouldUpdateInfo = true;
			}
			else if(storage.getPosition() >= infoUpdateLogicalTime)
			{
				shouldUpdateInfo = true;
			}
			else if(javax.swing.JOptionPane.showConfirmDialog(LocalBackupMain.getMainWindow(), LocalizedStrings.localize("do_you_want_overwrite_the_existing_backup_file_selection"),
					LocalizedStrings.localize("overwrite_backup_file_selection"), javax.swing.JOptionPane.YES_NO_OPTION, javax.swing.JOptionPane.WARNING_MESSAGE) == javax.swing.JOptionPane.YES_OPTION)
			{
				shouldUpdateInfo = true;
			}
			if(loaderThread.isCancelled() == true)
			{
				return false;
			}
			if(shouldUpdateInfo)
			{
				// Both files are decrypted over the local copies, then the in-memory rules and
				// status cache are reset. The storage position becomes the new update time, so a
				// later restore at the same position does not ask again.
				store.decryptToFile(rulesFile, new File(rulesFilePath), -1);
				store.decryptToFile(fileListFile, new File(fileListFilePath), -1);
				LocalBackupMain.resetExclusionRules();
				LocalBackupMain.resetFileStatusCache();
				LocalBackupMain.setLongValue("backup.list.info_update_time", storage.getPosition());
				LocalBackupMain.setBooleanValue("backup.list.changed", true);
			}
			
			restorePanel.setStatus("");
			restorePanel.appendLogLine(LocalizedStrings.localize("finished"));
			
			if(loaderThread.isCancelled() == true)
			{
				return false;
			}
			restorePanel.setStatus(LocalizedStrings.localize("loading_backup_record_index"));
			restorePanel.appendLog(LocalizedStrings.localize("loading_backup_record_index"));
			com.solnorel.application.longcube.localbackup.BackupCallback cache =  storage.getSession();
			com.solnorel.application.longcube.localbackup.BackupRecordIndex index = cache.getRecordIndex();
			// Decrypted to a temporary file, imported through the loader thread so it can see
			// cancels, then deleted.
			destFile = new File(indexFilePath);
			store.decryptToFile(indexFile, destFile, -1);
			index.importFromFile(loaderThread, destFile);
			if(destFile.delete() != true)
			{
				destFile.deleteOnExit();
			}

			
			restorePanel.setStatus("");
			restorePanel.appendLogLine(LocalizedStrings.localize("finished"));
			if(loaderThread.isCancelled() == true)
			{
				return false;
			}
			restorePanel.setStatus(LocalizedStrings.localize("loading_backup_record_index"));
			restorePanel.appendLog(LocalizedStrings.localize("loading_backup_record_index"));
			
			destFile = new File(idListFilePath);
			store.decryptToFile(idListFile, destFile, -1);
			// Refills engine from the stored id list, so later needsRepair checks and
			// backupToStorage calls start from the entries that were uploaded.
			this.engine.importFromFile(loaderThread, destFile);
			if(destFile.delete() != true)
			{
				destFile.deleteOnExit();
			}
			
			restorePanel.setStatus("");
			restorePanel.appendLogLine(LocalizedStrings.localize("finished"));
			if(loaderThread.isCancelled() == true)
			{
				return false;
			}
			
			// Empties the local record table before each active record's database is imported into
			// it.
			LocalBackupDatabase.resetTable();
			
			long[] ids = cache.getActiveRecordIds();
			if(ids != null && ids.length > 0)
			{
				String fileName;
				
				for(int i = 0; i < ids.length; ++i)
				{
					if(loaderThread.isCancelled() == true)
					{
						return false;
					}
					// Progress reads as position over total, e.g. the third of ten ids shows 3/10.
					restorePanel.appendLog(LocalizedStrings.localize("loadinging_backup_records_from_list") + (i + 1) + "/" + ids.length + LocalizedStrings.localize(")") + "...");
					fileName = ids[i] + ".brl";
					String fileName2 = "info" + java.io.File.separator + fileName;
					File dbFile = new File(com.solnorel.application.longcube.localbackup.BackupConstants.secondaryInfoDirectory + java.io.File.separator + storage.getName() + java.io.File.separator + fileName);
					// A missing .brl file is logged as zero records rather than as an error.
					// Deletion of the temp file is attempted either way.
					if(store.exists(fileName2))
					{
						try{
							store.decryptToFile(fileName2, dbFile, -1);
						
							LocalBackupDatabase.importFromFile(loaderThread, restorePanel, dbFile);
						
						}catch(java.io.IOException ex)
						{
							ex.printStackTrace();
							restorePanel.appendLogLine(LocalizedStrings.localize("failed"));
						}catch(java.sql.SQLException ex)
						{
							ex.printStackTrace();
							restorePanel.appendLogLine(LocalizedStrings.localize("failed"));
						}
					}
					else
					{
						restorePanel.appendLogLine(LocalizedStrings.localize("0_records_loaded"));
						restorePanel.setStatus(LocalizedStrings.localize("0_records_loaded"));
					}
					if(dbFile.delete() != true)
					{
						dbFile.deleteOnExit();
					}
				}
			}
			
			
			restorePanel.setStatus("");
			
			// The pool is reset and refilled the same way, one .dfp per active id. Here the temp
			// file is deleted only after a successful import.
			filePool.reset();
			if(ids != null && ids.length > 0)
			{
				String fileName;
				
				for(int i = 0; i < ids.length; ++i)
				{
					if(loaderThread.isCancelled() == true)
					{
						return false;
					}
					restorePanel.appendLog(LocalizedStrings.localize("loading_destination_file_info_records_from_list") + (i + 1) + "/" + ids.length + LocalizedStrings.localize(")") + "...");
					fileName = ids[i] + ".dfp";
					String fileName2 = "info" + java.io.File.separator + fileName;
					File dbFile = new File(com.solnorel.application.longcube.localbackup.BackupConstants.secondaryInfoDirectory + java.io.File.separator + storage.getName() + java.io.File.separator + fileName);
					if(store.exists(fileName2))
					{
						try{
							store.decryptToFile(fileName2, dbFile, -1);
						
							filePool.importIndex(loaderThread, restorePanel, dbFile);
							if(dbFile.delete() != true)
							{
								dbFile.deleteOnExit();
							}
						
						}catch(java.io.IOException ex)
						{
							ex.printStackTrace();
							restorePanel.appendLogLine(LocalizedStrings.localize("failed"));
						}catch(java.sql.SQLException ex)
						{
							ex.printStackTrace();
							restorePanel.appendLogLine(LocalizedStrings.localize("failed"));
						}
					}
					else
					{
						restorePanel.appendLogLine(LocalizedStrings.localize("0_records_loaded"));
						restorePanel.setStatus(LocalizedStrings.localize("0_records_loaded"));
					}
				}
			}
			
			restorePanel.setStatus("");
			// Prefixed with the storage name, so each storage keeps its own flag.
			LocalBackupMain.setBooleanValue(storage.getName() + ".to_create_latest_backup_record", true);
		}
		catch(java.io.IOException ex)
		{
			ex.printStackTrace();
			return false;
		}
		catch(java.security.NoSuchProviderException ex)
		{
			ex.printStackTrace();
			return false;
		}
		catch(com.solnorel.application.longcube.localbackup.BackupException2 ex)
		{
			ex.printStackTrace();
			return false;
		}
		catch(java.security.NoSuchAlgorithmException ex)
		{
			ex.printStackTrace();
			return false;
		}
		catch(javax.crypto.NoSuchPaddingException ex)
		{
			ex.printStackTrace();
			return false;
		}
		catch(java.security.InvalidKeyException ex)
		{
			ex.printStackTrace();
			return false;
		}
		catch(java.security.InvalidAlgorithmParameterException ex)
		{
			ex.printStackTrace();
			return false;
		}
		catch(CloneNotSupportedException ex)
		{
			ex.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	public static boolean hasBackupVerification(String localBackup)
	{
		// Only checks that a file named verification exists under LongCube_backup inside the given
		// folder; its content is not read.
		String verificationFilePath = localBackup + java.io.File.separator + "LongCube_backup" + java.io.File.separator + "verification";
		File junit = new File(verificationFilePath);
		if(junit.exists() == false)
		{
			return false;
		}
		return true;
	}
	
	public static boolean moveAsideExistingFiles()
	{
		String verificationFilePath = com.solnorel.application.longcube.AppConfig.getLocalBackupDir() + java.io.File.separator + "verification";
		String scheduleFilePath = com.solnorel.application.longcube.AppConfig.getLocalBackupDir() + java.io.File.separator + "schedule.xml";
		String infoDir = com.solnorel.application.longcube.localbackup.BackupConstants.secondaryInfoDirectory;
		
		// Renames the verification file, the schedule file and the secondary info folder in that
		// order, stopping at the first failure. Renames already done are not undone, and missing
		// paths count as success.
		if(moveAside(verificationFilePath) == false)
		{
			return false;
		}
		if(moveAside(scheduleFilePath) == false)
		{
			return false;
		}
		if(moveAside(infoDir) == false)
		{
			return false;
		}
		return true;
	}
	// Renames an existing path to "<path>_bk", replacing any earlier "_bk" copy
	private static boolean moveAside(String filePath)
	{
		// Example: schedule.xml becomes schedule.xml_bk. If an old _bk copy cannot be deleted or
		// the rename fails, false is returned and the source stays in place.
		File refFile = new File(filePath);
		if(refFile.exists() == false)
		{
			return true;
		}
		File newFile = new File(filePath + "_bk");
		if(newFile.exists() == true)
		{
			if(com.solnorel.util.FileUtil.deleteFile(newFile) != true)
			{
				return false;
			}
		}
		if(refFile.renameTo(newFile) == false)
		{
			return false;
		}
		return true;
	}
}
