/*
 * Callback that receives a BackupEvent when backup state changes; panels register it through
 * LocalBackupMain.addListener.
 */
package com.solnorel.application.longcube.localbackup;

public interface BackupChangeListener
{
	void onBackupChanged(BackupEvent event);
}
