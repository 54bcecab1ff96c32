/*
 * Holder, set only by its constructor, that pairs a backup file record with the local destination
 * file and the mode RestoreWorker.restoreFile applies when that destination already exists.
 */
package com.solnorel.application.longcube.localbackup.restore;

import com.solnorel.application.longcube.localbackup.LocalBackupDatabase.FileRecord;

import java.io.File;

public class RestoreItem {
	private FileRecord entry = null;
	private File file = null;
	private int mode = 3;

	public RestoreItem(FileRecord entry, File file, int mode) {
		this.entry = entry;
		this.file = file;
		this.mode = mode;
	}

	public FileRecord getEntry() {
		return entry;
	}

	public File getFile() {
		return file;
	}

	public int getMode() {
		return mode;
	}
}
