/*
 * Routes a button's action event to the owning DriveChooserDialog's onOk, which closes the dialog
 * only when a drive is selected.
 */
package com.solnorel.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * 
 * OkListener class.
 * 
 */
class OkListener implements ActionListener {
	
	private DriveChooserDialog owner = null;
	OkListener(DriveChooserDialog owner) {
		this.owner = owner;
	}
	public void actionPerformed(ActionEvent e) {
		owner.onOk(e);
	}

}
