/*
 * Swing action listener that forwards each action event to its owning RestorePanel's
 * onSecondaryAction handler method.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SecondaryActionListener implements ActionListener {
	private RestorePanel owner;

	SecondaryActionListener(RestorePanel panel) {
		owner = panel;
	}

	public void actionPerformed(ActionEvent e) {
		owner.onSecondaryAction(e);
	}
}
