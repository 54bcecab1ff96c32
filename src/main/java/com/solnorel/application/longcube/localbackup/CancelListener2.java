/*
 * Routes the Cancel button of CompareVersionDialog to onCancel, which closes the dialog without
 * recording a selection.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CancelListener2 implements ActionListener {
	private CompareVersionDialog adaptee = null;

	CancelListener2(CompareVersionDialog adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.onCancel(e);
	}
}
