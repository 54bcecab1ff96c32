/*
 * Plain mutable snapshot of a restore run: a status code with an optional message, plus file and
 * byte counters that callers set and read. Nothing is computed or synchronized here; every value
 * is whatever the last setter stored, and getStatusText holds the only logic.
 */
package com.solnorel.application.longcube.localbackup.restore;

import com.solnorel.application.longcube.localbackup.LocalizedStrings;

public class RestoreState {
	//allowed status and corresponding messages:
	// constants is sorted in asc sequence
	public static final int STATUS_UNKNOWN = -1;
	public static final int STATUS_STOPPING = 0;
	public static final int STATUS_STOPPED = 1;
	public static final int STATUS_PAUSED = 2;
	public static final int STATUS_CALCULATING = 3;
	public static final int STATUS_RESTORING = 4;
	public static final int STATUS_COMPLETE = 5;


	/**
	 * Starts as STATUS_UNKNOWN until setStatus runs; getStatusText shows that, like any unlisted
	 * code, as stopped.
	 */
	private int status = STATUS_UNKNOWN;
	private String message = null;

	/**
	 * filesTotal and bytesToRestore pair with filesDone and bytesRestored, but nothing here keeps
	 * the done counts at or below the totals.
	 */
	private int filesTotal = 0;
	private long bytesRestored = 0;
	private int filesDone = 0;
	private long bytesToRestore = 0;

	/**
	 * Set and read independently of the run counters above; this class never derives one value
	 * from another.
	 */
	private long fileBytesCopied = 0;
	private long fileBytesRead = 0;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Only the six codes from STATUS_STOPPING to STATUS_COMPLETE have their own labels; the
	 * default branch uses the same key as STATUS_STOPPED.
	 */
	public String getStatusText() {
		switch (status) {
			case (STATUS_STOPPING):
				return LocalizedStrings.localize("Stopping_restore_Please_wait_");
			case (STATUS_STOPPED):
				return LocalizedStrings.localize("stopped");
			case (STATUS_PAUSED):
				return LocalizedStrings.localize("Paused");
			case (STATUS_CALCULATING):
				return LocalizedStrings.localize("Calculating_size_and_number_of_files_");
			case (STATUS_RESTORING):
				return LocalizedStrings.localize("Restoring_files_");
			case (STATUS_COMPLETE):
				return LocalizedStrings.localize("Complete");
			default:
				return LocalizedStrings.localize("stopped");
		}
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getFileTotal() {
		return filesTotal;
	}

	public void setFileTotal(int filesTotal) {
		this.filesTotal = filesTotal;
	}

	public long getBytesToRestore() {
		return bytesToRestore;
	}

	public void setBytesToRestore(long bytesToRestore) {
		this.bytesToRestore = bytesToRestore;
	}

	public int getFilesDone() {
		return filesDone;
	}

	public void setFilesDone(int filesDone) {
		this.filesDone = filesDone;
	}

	public long getBytesRestored() {
		return bytesRestored;
	}

	public void setBytesRestored(long bytesRestored) {
		this.bytesRestored = bytesRestored;
	}

	public long getFileBytesCopied() {
		return fileBytesCopied;
	}

	public void setFileBytesCopied(long fileBytesCopied) {
		this.fileBytesCopied = fileBytesCopied;
	}

	public long getFileBytesRead() {
		return fileBytesRead;
	}

	public void setFileBytesRead(long fileBytesRead) {
		this.fileBytesRead = fileBytesRead;
	}
}
