/*
 * Routes the Compare button of CompareVersionDialog to onCompare, which records the chosen version
 * and closes the dialog.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CompareListener implements ActionListener {
	private CompareVersionDialog adaptee = null;

	CompareListener(CompareVersionDialog adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.onCompare(e);
	}
}
