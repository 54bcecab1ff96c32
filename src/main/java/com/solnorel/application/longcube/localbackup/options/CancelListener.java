/*
 * Forwards Cancel button clicks to the owning OptionsPanel's onCancel, which returns to the backup
 * panel.
 */
package com.solnorel.application.longcube.localbackup.options;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CancelListener implements ActionListener
{
	private OptionsPanel owner;
	
	CancelListener(OptionsPanel owner)
	{
		this.owner=owner;
	}
	
    public void actionPerformed(ActionEvent e)
	{
	    owner.onCancel(e);
    }
}
