/*
 * Forwards each key press in the password field to PasswordDialog.onPasswordKey, which updates the
 * caps-lock warning and submits on Enter.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class PasswordKeyAdapter extends KeyAdapter {
	private PasswordDialog dialog;

	PasswordKeyAdapter(PasswordDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void keyPressed(KeyEvent event) {
		this.dialog.onPasswordKey(event);
	}
}
