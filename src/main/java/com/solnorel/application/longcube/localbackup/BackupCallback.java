package com.solnorel.application.longcube.localbackup;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.solnorel.application.longcube.localbackup.backup.BackupTask;
import com.solnorel.application.longcube.localbackup.restore.RestoreWalker;
import com.solnorel.application.longcube.localbackup.storage.BackupWriter;
import com.solnorel.application.longcube.localbackup.storage.DigestInfo;
import com.solnorel.application.longcube.localbackup.storage.StorageBackend;

/**
 * Keeps one LocalBackupDatabase per active record id, sorted so that a higher index always means a
 * higher record id, plus maps between ids and array indexes.
 */
public class BackupCallback {

	private BackupRecordIndex recordIndex;
	private StorageBackend storage = null;
	private LatestBackupRecords latestRecords;

	// databases are stored in ascending order (low ids stored first).
	private LocalBackupDatabase[] databases;

	private boolean deletedVisible;

	private boolean initialized;
	private HashMap indexByRecordId;
	private HashMap recordIdByIndex;
	private int currentIndex;
	private ArrayList listeners = new ArrayList();
	private boolean transactional = true;

	public BackupCallback(StorageBackend storage) {
		// the databases are loaded lazily on first use.
		this.storage = storage;
		// -1 selects no record: the scans below run up to currentIndex, so they see nothing.
		this.currentIndex = -1;
		this.latestRecords = null;
		databases = null;
		indexByRecordId = new HashMap();
		recordIdByIndex = new HashMap();
		deletedVisible = false;
		initialized = false;
	}

	private void initialize() {

		this.recordIndex = new BackupRecordIndex(this);
		long[] recordIds = recordIndex.getActiveRecordIds();
		// Sorting keeps the array ascending; the scans rely on later indexes overriding earlier
		// ones.
		Arrays.sort(recordIds);
		this.latestRecords = new LatestBackupRecords(storage);

		// We get a new session of the database.
		LocalBackupDatabase.reopen();

		// setup one database per record.
		this.databases = new LocalBackupDatabase[recordIds.length];
		indexByRecordId.clear();
		recordIdByIndex.clear();
		for (int i = 0; i < recordIds.length; i++) {
			databases[i] = new LocalBackupDatabase(storage, recordIds[i]);
			indexByRecordId.put(new Long(recordIds[i]), new Integer(i));
			recordIdByIndex.put(new Integer(i), new Long(recordIds[i]));
		}

		// Only the lowest database gets the roots-only flag; mergeRange moves it when it merges
		// that database away.
		if (recordIds.length >= 1)
			databases[0].setRootsOnly(true);
		// if there are no records, select record never seen (invisible).
		this.currentIndex = recordIds.length - 1;

		initialized = true;
	}

	public void refresh() {

		if (!initialized) {
			initialize();
		}

		// release the current databases
		if (databases != null) {
			// The old databases are refreshed and released before new ones are built for the same
			// records.
			for (int i = 0; i < databases.length; i++) {
				databases[i].refresh();
				databases[i].release();
			}
		}

		indexByRecordId.clear();
		recordIdByIndex.clear();

		long[] recordIds = recordIndex.getActiveRecordIds();
		if (recordIds == null) {
			this.databases = new LocalBackupDatabase[0];
		} else {

			Arrays.sort(recordIds);

			// We get a new session of the database.
			LocalBackupDatabase.reopen();

			// setup one database per record.
			this.databases = new LocalBackupDatabase[recordIds.length];
			for (int i = 0; i < recordIds.length; i++) {
				databases[i] = new LocalBackupDatabase(storage, recordIds[i]);
				indexByRecordId.put(new Long(recordIds[i]), new Integer(i));
				recordIdByIndex.put(new Integer(i), new Long(recordIds[i]));
			}

			if (recordIds.length >= 1)
				databases[0].setRootsOnly(true);
			// if there are no records, select record never seen (invisible).
			this.currentIndex = recordIds.length - 1;
		}

		// The old latest-records object is refreshed and unregistered before it is replaced.
		if (latestRecords != null) {
			latestRecords.refresh(); 
			latestRecords.unregister();
		}
		latestRecords = new LatestBackupRecords(storage);

		notifyListeners();
	}

	/**
	 * Whether each change of the records is final as it is made (true) or a backup is still writing a set of
	 * them (false). When the backup sets it back to true, the listeners are refreshed once.
	 */
	public boolean isTransactional() {
		return transactional;
	}

	public void setTransactional(boolean transactional) {
		// Only a false to true change notifies, so setting true twice refreshes the listeners
		// once.
		boolean finished = transactional && !this.transactional;
		this.transactional = transactional;
		if (finished) {
			notifyListeners();
		}
	}

	public void addListener(Refreshable listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeListener(Refreshable listener) {
		if (listeners.contains(listener))
			listeners.remove(listener);
	}

	public void clearListeners() {
		listeners.clear();
	}

	private void notifyListeners() {
		// Listeners run later on the Swing event thread, not on the caller's thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < listeners.size(); i++) {
					Refreshable r = (Refreshable) listeners.get(i);
					r.refresh2();
				}
			}
		});
	}

	public void setDeletedVisible(boolean deletedVisible) {
		this.deletedVisible = deletedVisible;
	}

	public boolean isDeletedVisible() {
		return deletedVisible;
	}

	/**
	 * An exact id selects its database; otherwise the largest active id below it is selected. With
	 * ids 3, 7, 12, selecting 9 gives index 1, and selecting 2 gives -1.
	 */
	public void selectRecord(long recordId) {

		if (!initialized) {
			initialize();
		}
		// find the database with a recordId that is not larger than this one.

		Integer index = (Integer) indexByRecordId.get(new Long(recordId));

		if (index != null)
			this.currentIndex = index.intValue();
		else {
			// look for a lower index.
			// if there is a lower index, use it, otherwise, set currentIndex to -1
			long lowerRecordId = 0;
			int recordIdIndex = 0;
			long[] recordIds = recordIndex.getActiveRecordIds();
			if (recordIds != null) {
				Arrays.sort(recordIds);
				while (recordIdIndex < recordIds.length) {
					// Stops at the first id not below recordId, since the ids are sorted.
					if (recordId > recordIds[recordIdIndex]) {
						lowerRecordId = recordIds[recordIdIndex];
						recordIdIndex += 1;
					} else if (recordId == recordIds[recordIdIndex]) {
						lowerRecordId = recordIds[recordIdIndex];
						break;
					} else
						break;
				}
			}
			// Ids of 0 or below count as none found. A found id missing from the map leaves the
			// selection unchanged.
			if (lowerRecordId > 0) {
				Integer lowerIndex = (Integer) indexByRecordId.get(new Long(lowerRecordId));
				if (lowerIndex != null)
					this.currentIndex = lowerIndex.intValue();
			} else
				this.currentIndex = -1; // invisible.
		}
	}

	// finds the latest record.
	public void selectLatest() {

		if (!initialized) {
			initialize();
		}
		long[] recordIds = recordIndex.getActiveRecordIds();
		if (recordIds != null) {
			Arrays.sort(recordIds);
			// With no active records the selection is left unchanged.
			if (recordIds.length == 0)
				return;
			long latestRecordId = recordIds[recordIds.length - 1];

			Integer integer = (Integer) indexByRecordId.get(new Long(latestRecordId));
			if (integer != null)
				this.currentIndex = integer.intValue();
		}
		return;
	}

	public BackupRecordIndex getRecordIndex() {
		if (!initialized) {
			initialize();
		}
		return recordIndex;
	}

	public long getLatestRecordId() {
		if (!initialized) {
			initialize();
		}
		return recordIndex.getLatestRecordId();
	}

	// get the database for a recordId.
	public LocalBackupDatabase getDatabase(long recordId) {
		if (!initialized) {
			initialize();
		}

		// Ids of 0 or below never map to a database.
		if (recordId <= 0)
			return null;

		Integer integer = (Integer) indexByRecordId.get(new Long(recordId));
		if (integer != null) {
			int index = integer.intValue();
			return databases[index];
		} else {
			return null;
		}
	}

	public long[] getActiveRecordIds() {
		if (!initialized) {
			initialize();
		}
		return recordIndex.getActiveRecordIds();
	}

	public long[] getAllRecordIds() {
		if (!initialized) {
			initialize();
		}
		return recordIndex.getAllRecordIds();
	}

	public long getTimestamp(long recordId) {
		if (!initialized) {
			initialize();
		}
		return recordIndex.getTimestamp(recordId);
	}

	public void insertRecord(long recordId, long timestamp) {
		if (!initialized) {
			initialize();
		}
		recordIndex.insertRecord(recordId, timestamp);
	}

	public void markDeleted(long recordId) {
		if (!initialized) {
			initialize();
		}
		recordIndex.markDeleted(recordId);
	}

	public LocalBackupDatabase.FileRecord[] getAllFiles() {
		return getFiles(false, false);
	}

	public LocalBackupDatabase.FileRecord[] getFiles(boolean useAllRecords, boolean deletedVisibleForceTrue) {
		// searches for the backup items through the databases.
		if (!initialized) {
			initialize();
		}
		LocalBackupDatabase.FileRecord[] records = null;

		// A stop index of -1 runs no loop and returns an empty array.
		int stopIndex = -1;
		if (useAllRecords) {
			if (databases != null)
				stopIndex = databases.length - 1;
			else
				stopIndex = -1;
		} else
			stopIndex = currentIndex;

		// get a list of files without duplicated names
		// prevent deleted files from being visible.
		HashMap names = new HashMap();
		// Walks oldest to newest, so a later record replaces an earlier one for the same path. A
		// deletion drops the path unless deleted files are visible; then the earlier record is
		// kept. Skipped records neither add nor remove.
		for (int index = 0; index <= stopIndex; index++) {
			records = databases[index].getAllRecords();
			if (records != null) {
				for (int j = 0; j < records.length; j++) {
					if (records[j].isDeleted()) {
						if (!deletedVisibleForceTrue && !deletedVisible)
							names.remove(records[j].getPath());
					} else if (!records[j].isSkipped()) {
						names.put(records[j].getPath(), records[j]);
					}
				}
			}
		}

		Collection values = names.values();
		ArrayList list = new ArrayList();
		Iterator it = values.iterator();
		while (it.hasNext())
			list.add(it.next());
		LocalBackupDatabase.FileRecord[] records2 = new LocalBackupDatabase.FileRecord[list.size()];
		for (int i = 0; i < list.size(); i++)
			records2[i] = (LocalBackupDatabase.FileRecord) list.get(i);
		// The result is ordered by FileRecord's own ordering, not by the map's order.
		Arrays.sort(records2);

		return records2;

	}

	public boolean containsPath(String path) {
		return containsPath(path, false, false);
	}

	public boolean containsPath(String path, boolean useAllRecords, boolean deletedVisibleForceTrue) {
		// checks if the file has a record
		if (!initialized) {
			initialize();
		}
		int stopIndex = -1;
		if (useAllRecords) {
			if (databases != null)
				stopIndex = databases.length - 1;
			else
				stopIndex = -1;
		} else
			stopIndex = currentIndex;

		// Walks newest first; the first database that marks the path deleted ends the search with
		// false unless deleted files are visible.
		for (int index = stopIndex; index >= 0; index--) {
			// a deletion hides the path unless deleted files are visible.
			if (deletedVisibleForceTrue || deletedVisible || !databases[index].isDeleted(path)) {
				if (databases[index].isPathRecorded(path)) {
					return true;
				}
			} else {
				return false;
			}
		}
		return false;
	}

	public LocalBackupDatabase.FileRecord findRecord(String path, boolean useAllRecords) {
		// searches for the backup item through the databases, newest first.
		if (!initialized) {
			initialize();
		}
		LocalBackupDatabase.FileRecord record = null;
		int stopIndex = -1;
		if (useAllRecords) {
			if (databases != null)
				stopIndex = databases.length - 1;
			else
				stopIndex = -1;
		} else
			stopIndex = currentIndex;

		// Returns the newest record for the path, even one that is deleted or skipped.
		for (int index = stopIndex; index >= 0; index--) {
			record = databases[index].getRecord(path);
			if (record != null)
				return record;

		}
		return null;
	}

	public LocalBackupDatabase.FileRecord getLatestRecord(String path) {
		if (!initialized) {
			initialize();
		}
		LocalBackupDatabase.FileRecord record = null;
		if (databases == null || databases.length == 0)
			return null;

		// Only the lowest database is asked.
		record = databases[0].getLatestRecord(path);

		return record;
	}

	public void rebuildLatest(BackupTask task) {

		if (!initialized) {
			initialize();
		}

		// Progress is reported at most once every 500 ms.
		long task_lastProgressMillis = 500;
		long task_lastProgressRefresh = System.currentTimeMillis();
		long task_start = task_lastProgressRefresh;
		int task_foundFiles = 0;

		// construct the latest record from scratch.
		// each file record should be the latest one.

		RestoreWalker walker = new RestoreWalker(true, true);

		// The index is cleared first, so a cancelled rebuild leaves it holding only the files
		// walked so far.
		latestRecords.reset();

		int iterations = 0;
		while (walker.hasPending()) {
			iterations += 1;
			if (task.isCancelled2())
				break;

			// Throttles once every 20 records.
			if (iterations % 20 == 0)
				task.throttle();

			LocalBackupDatabase.FileRecord record = walker.takeNext();

			if (record.isDeleted() || record.isDeleted()) {
				// don't add deleted items to latest records index.
				continue;
			}

			task_foundFiles += 1;
			latestRecords.addItem(record);

			// Job done - report progress
			long now = System.currentTimeMillis();
			if (now - task_lastProgressRefresh > task_lastProgressMillis) {
				task_lastProgressRefresh = now;
				task.reportItem(record.getPath(), task_foundFiles);
			}
		}
	}

	public LatestBackupRecords.FileRecord getRecord(String path) {
		if (!initialized) {
			initialize();
		}
		return latestRecords.getRecord(path);
	}

	public LatestBackupRecords getLatestRecords() {
		if (!initialized) {
			initialize();
		}
		return latestRecords;
	}

	public synchronized void updateRecord(LocalBackupDatabase.FileRecord record) {
		latestRecords.updateItem(record);
	}

	public synchronized void recordFile(File file, long recordId, String path) {
		latestRecords.recordFile(file, recordId, path);
	}

	public LocalBackupDatabase.FileRecord[] getRecords(String path) {
		if (!initialized) {
			initialize();
		}
		// searches for the record from any database.
		if (databases == null)
			return null;
		ArrayList records = new ArrayList();
		LocalBackupDatabase.FileRecord record = null;
		for (int i = 0; i < databases.length; i++) {
			record = databases[i].getRecord(path);
			// Gives at most one record per database, oldest first, without deleted or skipped
			// ones.
			if (record != null && !record.isDeleted() && !record.isSkipped())
				records.add(record);
		}
		LocalBackupDatabase.FileRecord[] records2 = new LocalBackupDatabase.FileRecord[records.size()];
		for (int i = 0; i < records.size(); i++)
			records2[i] = (LocalBackupDatabase.FileRecord) records.get(i);
		return records2;
	}

	public void removeRecord(String path) {
		latestRecords.removeRecord(path);
	}

	/**
	 * Removes the path from every database and its blocks from storage, which cannot be undone.
	 */
	public void purgeFiles(String path) {

		if (!initialized) {
			initialize();
		}
		// purges files from all databases.
		if (databases == null)
			return;

		// remove from latest records.
		latestRecords.removeRecord(path);

		for (int i = 0; i < databases.length; i++) {
			LocalBackupDatabase.FileRecord record = databases[i].getRecord(path);
			if (record != null) {
				// delete the blocks from storage.
				DigestInfo[] digests = record.getBlocks();
				if (digests != null) {
					BackupWriter writer = storage.getWriter();
					// get all the blocks for the file and remove them from the storage backend.
					if (digests != null) {
						for (int j = 0; j < digests.length; j++) {
							writer.remove(digests[j]);
						}
					}
				}

				// finally delete the record.
				record.delete();
			}

		}

	}

	/**
	 * Unlike purgeFiles, the blocks stay in storage; only the records are deleted.
	 */
	public void deleteRecord(String path) {
		if (!initialized) {
			initialize();
		}
		// deletes the record from each database.
		if (databases == null)
			return;

		// remove from latest records.
		latestRecords.removeRecord(path);

		for (int i = 0; i < databases.length; i++) {
			LocalBackupDatabase.FileRecord record = databases[i].getRecord(path);
			if (record != null)
				record.delete();
		}
	}

	public LocalBackupDatabase.FileRecord[] listRecords(String path) {
		return listRecords(path, false, false, false);
	}

	public LocalBackupDatabase.FileRecord[] listRecords(String path, boolean useAllRecords, boolean deletedVisibleForceTrue) {
		return listRecords(path, useAllRecords, deletedVisibleForceTrue, false);
	}

	public LocalBackupDatabase.FileRecord[] listRecords(String path, boolean useAllRecords, boolean deletedVisibleForceTrue, boolean skippedVisibleForceTrue) {
		// searches for the children of the path through the databases.
		if (!initialized) {
			initialize();
		}
		LocalBackupDatabase.FileRecord[] records = null;

		int stopIndex = -1;
		if (useAllRecords) {
			if (databases != null)
				stopIndex = databases.length - 1;
			else
				stopIndex = -1;
		} else
			stopIndex = currentIndex;

		HashMap names = new HashMap();
		for (int index = 0; index <= stopIndex; index++) {

			records = databases[index].getChildren(path);

			if (records != null) {
				for (int j = 0; j < records.length; j++) {
					// skipped records are ignored unless asked for.
					if (!records[j].isSkipped() || skippedVisibleForceTrue) {
						if (records[j].isDeleted()) {
							if (deletedVisibleForceTrue || deletedVisible) {
								// A deleted record is shown only when it is a directory or still
								// has blocks, or when skipped records are forced visible.
								if (records[j].isDirectory() || records[j].getBlocks() != null)
									names.put(records[j].getPath(), records[j]);
								else if (skippedVisibleForceTrue)
									names.put(records[j].getPath(), records[j]);
							} else {
								names.remove(records[j].getPath());
							}
						} else {
							if (!records[j].isSkipped() || skippedVisibleForceTrue)
								names.put(records[j].getPath(), records[j]);
						}
					}
				}
			}
		}

		Collection values = names.values();
		ArrayList list = new ArrayList();
		Iterator it = values.iterator();
		while (it.hasNext())
			list.add(it.next());

		LocalBackupDatabase.FileRecord[] records2 = new LocalBackupDatabase.FileRecord[list.size()];
		for (int i = 0; i < list.size(); i++) {
			records2[i] = (LocalBackupDatabase.FileRecord) list.get(i);
		}
		Arrays.sort(records2);

		return records2;
	}

	public boolean mergeUpTo(BackupTask task, long recordId) {
		// merge all the records before the given record

		if (!initialized) {
			initialize();
		}

		// An unknown record id merges nothing and returns true.
		Integer index = (Integer) indexByRecordId.get(new Long(recordId));
		if (index != null) {
			int recordIndex = index.intValue();
			// Merges pairwise: with a target index of 3 it merges 0 into 1, 1 into 2 and 2 into 3.
			for (int i = 0; i < recordIndex; i++) {
				// merge record at i
				boolean success = mergeRange(task, i, i + 1);
				// A cancelled task returns true, even when that pair did not merge.
				if (task != null && task.isCancelled2())
					return true;

				// On failure the user is asked; Yes goes on with the next pair, No returns false.
				if (!success) {
					// ask if we want to cancel.
					int answer = JOptionPane.showConfirmDialog(LocalBackupMain.getMainWindow(),
							LocalizedStrings.localize("Failed_to_merge_files_Continue_"), LocalizedStrings.localize("Merge_Backup_Files"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					if (answer == JOptionPane.NO_OPTION)
						return false;
				}
			}

			return true;
		} else
			return true;
	}

	/**
	 * Folds the older database at fromIndex into the newer one at toIndex: the newer version of
	 * each file survives, and the older record is then marked deleted.
	 */
	private boolean mergeRange(BackupTask task, int fromIndex, int toIndex) {

		if (!initialized) {
			initialize();
		}

		// toIndex will be merged into fromIndex
		long task_lastProgressMillis = 500;
		long task_lastProgressRefresh = System.currentTimeMillis();
		long task_start = task_lastProgressRefresh;
		int task_foundFiles = 0;

		NodeIterator iterator_toIndex = new NodeIterator(databases[toIndex]);
		LocalBackupDatabase.FileRecord record;

		int iterations = 0;
		while (iterator_toIndex.hasNodes()) {
			iterations += 1;

			if (task != null && task.isCancelled2())
				break;

			if (iterations % 10 == 0)
				if (task != null)
					task.throttle();

			record = iterator_toIndex.nextNode();

			// delete or update the files for fromIndex
			BackupWriter writer = storage.getWriter();

			// Directories are left as they are.
			if (record.isFile()) { // only files are merged.
				// A deletion in the newer database marks the older record deleted, then drops the
				// newer record and its blocks.
				if (record.isDeleted()) {
					if (databases[fromIndex].isPathRecorded(record.getPath())) {
						// mark the item as deleted in previous database,
						databases[fromIndex].getRecord(record.getPath()).setDeleted(true);
					}
					// remove any blocks in the current database
					DigestInfo[] blocks = record.getBlocks();
					if (blocks != null) {
						// can be an entry with only metadata.
						writer.removeItems(blocks);
					}
					record.delete(); // remove the content
				} else if (databases[fromIndex].isPathRecorded(record.getPath())) {
					LocalBackupDatabase.FileRecord previousRecord = databases[fromIndex].getRecord(record.getPath());
					writer.removeItems(previousRecord.getBlocks());
					previousRecord.delete(); // remove blocks and their refs
				}
			}

			// Job done - report progress
			long now = System.currentTimeMillis();
			if (now - task_lastProgressRefresh > task_lastProgressMillis) {
				task_lastProgressRefresh = now;
				if (task != null)
					task.reportStep(fromIndex, toIndex, record.getPath(), iterations);
			}
		}

		// A cancelled merge stops before the timestamp, deletion mark and roots flag change; the
		// removals already done stay.
		if (task != null && task.isCancelled2()) {
			return false;
		}

		// We are done adding all items.
		long fromRecordId = ((Long) recordIdByIndex.get(new Integer(fromIndex))).longValue();
		long toRecordId = ((Long) recordIdByIndex.get(new Integer(toIndex))).longValue();

		if (fromRecordId <= 0 || toRecordId <= 0)
			return false;

		// change the date of the fromRecord to toRecord's date
		long timestamp = recordIndex.getTimestamp(toRecordId);
		// The older record takes the newer record's timestamp before it is marked deleted.
		recordIndex.setTimestamp(fromRecordId, timestamp);

		// mark the from record deleted.
		markDeleted(fromRecordId);

		// the roots now come from the destination database.
		databases[fromIndex].setRootsOnly(false);
		databases[toIndex].setRootsOnly(true);

		return true;
	}
}
