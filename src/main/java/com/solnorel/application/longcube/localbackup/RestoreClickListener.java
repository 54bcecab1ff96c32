/*
 * Swing action listener that passes restore button clicks to its RestorePanel's onRestoreClicked
 * handler for checks.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RestoreClickListener implements ActionListener {
	private RestorePanel owner;

	RestoreClickListener(RestorePanel panel) {
		owner = panel;
	}

	public void actionPerformed(ActionEvent e) {
		owner.onRestoreClicked(e);
	}
}
