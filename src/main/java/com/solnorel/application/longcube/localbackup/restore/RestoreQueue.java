/*
 * Work queue of backup records to restore, seeded with the root records of a LatestBackupRecords
 * and expanded lazily. Taking a directory puts its children at the head of the queue, which gives
 * a depth-first order. hasPending and takeNext are synchronized on the queue object.
 */
package com.solnorel.application.longcube.localbackup.restore;

import com.solnorel.application.longcube.localbackup.LatestBackupRecords;
import com.solnorel.application.longcube.localbackup.LatestBackupRecords.FileRecord;
import com.solnorel.application.longcube.localbackup.LocalBackupMain;
import com.solnorel.util.SystemInfo;

import java.util.ArrayList;

/**
 * A queue of files to be restored during restore.
 */
public class RestoreQueue {
	private LatestBackupRecords source = null;
	/**
	 * Both flags are fixed true here, so collectEntries drops every root whose file is missing or
	 * whose space status is not 3.
	 */
	private boolean existingOnly = true;
	private boolean checkSpace = true;

	private ArrayList pending = new ArrayList();

	public RestoreQueue(LatestBackupRecords source) {
		this.source = source;
		collectEntries();
	}

	private void collectEntries() {
		//collect root files into queue
		FileRecord[] records = source.listRoots();
		if (records != null) {
			int idx = 0;
			for (int i = 0; i < records.length; i++) {
				if (existingOnly && !records[i].getFile().exists()) {
					continue;
				}
				if (checkSpace) {
					LocalBackupMain.getSystemInfo();
					if (SystemInfo.getSpaceStatus(records[i].getFile()
												) !=
							3) {
						continue;
					}
				}
				// idx starts at 0 on an empty list, so this just appends in source order.
				pending.add(idx++, records[i]);
			}
		}
	}

	public synchronized boolean hasPending() {
		if (pending.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public synchronized FileRecord takeNext() {
		FileRecord entry = null;
		//remove the first entry in pending list
		if (pending.size() > 0) {
			entry = (FileRecord) (pending.get(0));
			pending.remove(0);
			//if it's directory, substitute it with it's children
			if (entry.isDirectory() && !entry.isFile()) {
				FileRecord[] records = source.
						listChildren(entry.getPath());
				if (records != null) {
					int idx = 0;
					for (int i = 0; i < records.length; i++) {
						pending.add(idx++, records[i]);
					}
				}
			}
		}
		return entry;
	}
}
