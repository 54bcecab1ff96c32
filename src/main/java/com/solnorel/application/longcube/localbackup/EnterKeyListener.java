/*
 * Passes every key press on the history table to HistoryPanel.openSelectedRowOnEnter, which
 * ignores every key except Enter.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class EnterKeyListener extends KeyAdapter {

	private HistoryPanel panel;

	EnterKeyListener(HistoryPanel panel) {
		this.panel = panel;
	}

	/* (non-Javadoc)
	 * @see java.awt.event.KeyAdapter#keyPressed(java.awt.event.KeyEvent)
	 */
	public void keyPressed(KeyEvent e) {
		panel.openSelectedRowOnEnter(e);
	}

}
