/*
 * Loads backup information from each given storage on a background thread, while a RestorePanel
 * bound to this thread is shown in the main window. run registers the thread as the current
 * restore load task, raises the loading flag and calls BackupManager.loadFromStorage once per
 * storage. It then hands the outcome to the Swing event thread, which on success shows the restore
 * panel and starts the backup list calculation, and on failure hides the window and reinitializes
 * the configuration. cancel only sets a flag that is read back through isCancelled; run itself
 * never checks it.
 */
package com.solnorel.application.longcube.localbackup.restore;

import com.solnorel.application.longcube.localbackup.BackupManager;
import com.solnorel.application.longcube.localbackup.ControlCenterFrame;
import com.solnorel.application.longcube.localbackup.LocalBackupMain;
import com.solnorel.application.longcube.localbackup.LocalizedStrings;
import com.solnorel.application.longcube.localbackup.storage.StorageBackend;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * A worker thread that reuse the RestorePanel to show UI while
 * loading the backup destination databases from backend storage
 */
public class RestoreLoaderThread extends Thread {
	private StorageBackend[] storages = null;
	private RestorePanel listener = null;
	private boolean cancelled = false;
	//initialize backup config after loading backup information from destination
	private boolean initializeConfig = false;

	public RestoreLoaderThread(StorageBackend[] storages) {
		this.storages = storages;
		this.setName("RestoreRecordThread");
	}

	/**
	 * With initializeConfig true, a successful load also marks the configuration as initialized
	 * and sets the page cache size entry to 100.
	 */
	public RestoreLoaderThread(StorageBackend[] storages, boolean initializeConfig) {
		this.storages = storages;
		this.setName("RestoreRecordThread");
		this.initializeConfig = initializeConfig;
	}

	public void cancel() {
		this.cancelled = true;
	}

	public boolean isCancelled() {
		return this.cancelled;
	}

	@Override
	public void run() {
		LocalBackupMain.showStatus(4);
		LocalBackupMain.setRestoreLoadTask(this);
		LocalBackupMain.setBackupInfoLoading(true);
		boolean failed = false;
		this.listener = new RestorePanel(this);
		LocalBackupMain.getMainWindow().showPanel(this.
				listener);
		BackupManager manager = new BackupManager();
		// A failing storage does not stop the loop, so the remaining storages are still tried, and
		// one failure is enough to take the error path below. With an empty array nothing is
		// loaded and the success path runs.
		for (int i = 0; i < this.storages.length; i++) {
			//try to load backup information from every storage
			if (!manager.
				loadFromStorage(this,
								this.storages[i],
								this.listener)) {
				// Clears the configured destination, in line with the dialog's message that backup
				// will be disabled.
				LocalBackupMain.setStringValue("backup.destination",
											   "");
				JOptionPane.showMessageDialog(LocalBackupMain.getMainWindow(), LocalizedStrings.localize("Failed_to_load_backup_information_from_backup_storage_Backup_will_be_disabled_"),
											  LocalizedStrings.localize("error"),
											  JOptionPane.ERROR_MESSAGE);
				failed = true;
				// to update buttons states after loading
				ControlCenterFrame controlCenter = LocalBackupMain.
						getOrCreateMainWindow(false);
				// getOrCreateMainWindow(false) may return null, so the buttons are refreshed only
				// when a window exists.
				if (controlCenter != null) {
					controlCenter.getBackupView().updateButtons();
				}
			}
			else {
				LocalBackupMain.setBooleanValue("restore.to_load_backup_info_from_destination_ok",
												false);
			}
		}

		//display complete information, and when press the ok button, the subsequent action will be invoked
		final boolean failedLoad = failed;
		this.listener.setStatus("");
		// failedLoad is a final copy so the anonymous Runnable can capture it.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				listener.reset();
				//*** After backup infos are loaded ***//
				if (!failedLoad) {
					JOptionPane.showMessageDialog(LocalBackupMain.getMainWindow(),
								  LocalizedStrings.localize(
							"Information_of_previous_backup_has_been_successfully_loaded_"),
								  LocalizedStrings.localize(
							"longcube_backup"),
								  JOptionPane.INFORMATION_MESSAGE);
					if(initializeConfig){
						LocalBackupMain.setBooleanValue("config_initialized", true);
						LocalBackupMain.setConfigEntry("db.page_cache_size", "100");
					}
					ControlCenterFrame.getInstance().
							showRestorePanel();
					LocalBackupMain.
							startBackupListCalculation();
				} else {
					JOptionPane.showMessageDialog(LocalBackupMain.getMainWindow(),
								  LocalizedStrings.localize(
							"Error_occured_while_loading_information_of_previous_backup_"),
								  LocalizedStrings.localize(
							"error"), JOptionPane.ERROR_MESSAGE);
					ControlCenterFrame.getInstance().
							hideWindow();
					LocalBackupMain.
							initializeConfiguration();
				}
			}
		});
		// These run as soon as the Runnable is queued, not after it finishes, so the loading flag
		// and task are cleared possibly before the result dialogs appear.
		LocalBackupMain.setBackupInfoLoading(false);
		LocalBackupMain.clearRestoreLoadTask();
		LocalBackupMain.showStatus(0);
	}
}
