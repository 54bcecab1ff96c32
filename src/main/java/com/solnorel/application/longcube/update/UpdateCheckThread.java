/*
 * Runs one update check off the calling thread and reports the result in an UpdateDialog. A
 * non-silent run shows the dialog in its checking state before the blocking UpdateChecker call. A
 * silent run creates a dialog only when an update is found. The dialog's Cancel button calls
 * cancel(), which sets a flag that is read once after the check returns.
 */
package com.solnorel.application.longcube.update;

public class UpdateCheckThread extends Thread {
	private UpdateDialog updateDialog = null;
	private boolean cancelled = false;
	private boolean silent = false;
	
	public UpdateCheckThread(boolean silent) {
		super();
		this.setName("UpdateCheckingThread");
		this.silent = silent;
	}
	
	public void cancel() {
		cancelled = true;
	}
	
	public void run() {
		if (!silent) {
			updateDialog = new UpdateDialog(this);
			updateDialog.displayChecking();
			updateDialog.displayDialog();
		}

		boolean updateAvailable = UpdateChecker.checkForUpdates();
	
		// Cancelling does not stop the request already in progress; it only keeps the result from
		// being shown.
		if (!cancelled) {
			
			// No update is available.
			if (!updateAvailable) {
				
				// Show dialog only for a non-silent check.
				if (updateDialog != null) {
					updateDialog.displayNoUpdates();
				}
				
			}
			// An update is available.
			else {

				// The dialog wasn't previously opened, so open it.
				if (updateDialog == null) {
					updateDialog = new UpdateDialog(this);
					updateDialog.displayNewVersion(UpdateChecker.getUpdatePageUrl(), UpdateChecker.getDownloadUrl(), UpdateChecker.getLatestVersion());
					updateDialog.displayDialog();
				}
				
				else {
					updateDialog.displayNewVersion(UpdateChecker.getUpdatePageUrl(), UpdateChecker.getDownloadUrl(), UpdateChecker.getLatestVersion());
				}
			}
			
		}
	}
}
