/*
 * Swing item listener that passes each date drop-down selection change to its RestorePanel's
 * onDateChanged handler.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class DateChangeListener implements ItemListener {
	private RestorePanel owner;

	DateChangeListener(RestorePanel panel) {
		owner = panel;
	}

	public void itemStateChanged(ItemEvent e) {
		owner.onDateChanged(e);
	}
}
