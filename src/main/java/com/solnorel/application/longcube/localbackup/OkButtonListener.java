/*
 * Forwards clicks on the OK button to the panel's onOkClicked handler, passing the event through
 * unchanged.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OkButtonListener implements ActionListener
{
	private BackupSelectionPanel panel = null;
	OkButtonListener(BackupSelectionPanel panel)
	{
		this.panel = panel;
	}
	@Override
	public void actionPerformed(ActionEvent event)
	{
		panel.onOkClicked(event);
	}
}
