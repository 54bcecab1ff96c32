package com.solnorel.application.longcube.localbackup;

import java.io.File;

import com.solnorel.application.longcube.AppConfig;

/**
 * Constants of the backup engine.
 */
public class BackupConstants {

	/**
	 * Local folder that keeps the selection (<code>backup_list.abl</code>), the rules (<code>rules.xml</code>)
	 * and, per destination, the copies of the backup information files.
	 */
	public static final String secondaryInfoDirectory = AppConfig.getLocalBackupDir() + File.separator + "info";

	/**
	 * Pause in milliseconds that a backup makes every ten files while the user works at the computer, by the
	 * position of the speed slider: 0 leaves the computer fast, 4 backs up at full speed.
	 */
	public static final long[] mouseThresholdsA = { 500L, 200L, 50L, 10L, 0L };

	private BackupConstants() {
	}
}
