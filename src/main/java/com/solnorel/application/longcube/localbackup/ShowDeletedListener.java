/*
 * Swing item listener that passes each show-deleted checkbox change to its RestorePanel's
 * onShowDeletedChanged handler.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ShowDeletedListener implements ItemListener {
	private RestorePanel owner;

	ShowDeletedListener(RestorePanel panel) {
		owner = panel;
	}

	public void itemStateChanged(ItemEvent e) {
		owner.onShowDeletedChanged(e);
	}
}
