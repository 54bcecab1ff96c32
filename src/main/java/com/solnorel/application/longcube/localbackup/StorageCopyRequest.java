package com.solnorel.application.longcube.localbackup;

/**
 * A request to copy a backup to another storage during the next backup. Nothing creates one yet; the backup
 * engine handles those it is given (see {@link LocalBackupMain#getStorageCopyRequests()}).
 */
public class StorageCopyRequest {
	private final String storageName;
	private final String source;
	private boolean done = false;

	public StorageCopyRequest(String storageName, String source) {
		this.storageName = storageName;
		this.source = source;
	}

	public String getStorageName() {
		return storageName;
	}

	public String getSource() {
		return source;
	}

	public boolean isDone() {
		return done;
	}

	public void setDone(boolean done) {
		this.done = done;
	}
}
