/*
 * Forwards Cancel button action events to the UpdateDialog it was built with, through
 * onCancelClicked.
 */
package com.solnorel.application.longcube.update;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CancelListener implements ActionListener {
	private UpdateDialog dialog;
	
	CancelListener(UpdateDialog dialog) {
		this.dialog = dialog;
	}
	
	public void actionPerformed(ActionEvent e) {
		this.dialog.onCancelClicked(e);
	}
}
