/*
 * Routes a button's action event to the owning DriveChooserDialog's onCancel, which records the
 * cancel result and closes the dialog.
 */
package com.solnorel.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * 
 * CancelListener class.
 * 
 */
class CancelListener implements ActionListener {
	
	private DriveChooserDialog owner = null;
	CancelListener(DriveChooserDialog owner) {
		this.owner = owner;
	}
	public void actionPerformed(ActionEvent e) {
		owner.onCancel(e);
	}

}
