/*
 * Forwards Close button action events to the UpdateDialog it was built with, through
 * onCloseClicked.
 */
package com.solnorel.application.longcube.update;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CloseListener implements ActionListener {
	private UpdateDialog dialog;
	
	CloseListener(UpdateDialog dialog) {
		this.dialog = dialog;
	}
	
	public void actionPerformed(ActionEvent e) {
		this.dialog.onCloseClicked(e);
	}
}
