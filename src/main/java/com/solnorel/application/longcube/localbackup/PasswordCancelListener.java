/*
 * Forwards Cancel button actions to PasswordDialog.onCancelAction, which clears the password and
 * closes the dialog with RESULT_CANCEL.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PasswordCancelListener implements ActionListener {
	private PasswordDialog dialog;

	PasswordCancelListener(PasswordDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		this.dialog.onCancelAction(event);
	}
}
