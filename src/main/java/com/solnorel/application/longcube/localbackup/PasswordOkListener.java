/*
 * Forwards OK button actions to PasswordDialog.onOk, which checks the typed password before
 * closing the dialog.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PasswordOkListener implements ActionListener {
	private PasswordDialog dialog;

	PasswordOkListener(PasswordDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		this.dialog.onOk(event);
	}
}
