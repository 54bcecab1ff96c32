/*
 * Forwards clicks on the rule editor button to the panel's onReservedAction handler, passing the
 * event through.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ReservedListener implements ActionListener
{
	private BackupSelectionPanel panel = null;
	ReservedListener(BackupSelectionPanel panel)
	{
		this.panel = panel;
	}
	@Override
	public void actionPerformed(ActionEvent event)
	{
		panel.onReservedAction(event);
	}
}
