/*
 * Forwards Download button action events to the UpdateDialog it was built with, through
 * onDownloadClicked.
 */
package com.solnorel.application.longcube.update;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DownloadListener implements ActionListener {
	private UpdateDialog dialog;
	
	DownloadListener(UpdateDialog dialog) {
		this.dialog = dialog;
	}
	
	public void actionPerformed(ActionEvent e) {
		this.dialog.onDownloadClicked(e);
	}
}
