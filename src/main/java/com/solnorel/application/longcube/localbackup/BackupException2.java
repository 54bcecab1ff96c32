package com.solnorel.application.longcube.localbackup;

/**
 * Thrown when a backup file is to be read or written but the encryption key is not available (the user did not
 * give the password).
 */
public class BackupException2 extends Exception {
	public BackupException2() {
		super("The encryption key is not available");
	}
}
