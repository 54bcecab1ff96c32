/*
 * Passes clicks on the destination panel's button to DestinationPanel.onSetDestination, which
 * opens the drive chooser and scans the chosen drive.
 */
package com.solnorel.application.longcube.localbackup.options;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SetDestinationListener implements ActionListener
{
	private DestinationPanel owner;
	
	SetDestinationListener(DestinationPanel owner)
	{
		this.owner=owner;
	}
	
    public void actionPerformed(ActionEvent e)
	{
	    owner.onSetDestination(e);
    }
}
