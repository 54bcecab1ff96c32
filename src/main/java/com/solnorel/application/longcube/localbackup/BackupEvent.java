package com.solnorel.application.longcube.localbackup;

/**
 * A change of the backup selection, sent to the {@link BackupChangeListener}s.
 */
public class BackupEvent {
	/** The selection and the rules have been saved. */
	public static final int SELECTION_SAVED = 1;
	/** The backup status of one or more files has changed. */
	public static final int FILE_STATUS_CHANGED = 2;
	/** The cache of file statuses has been reset. */
	public static final int STATUS_CACHE_RESET = 3;

	private final int type;

	public BackupEvent(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
