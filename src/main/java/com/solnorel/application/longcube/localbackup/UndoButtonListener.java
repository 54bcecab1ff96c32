/*
 * Forwards clicks on the undo selection button to the panel's onUndoClicked handler, passing the
 * event through.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class UndoButtonListener implements ActionListener
{
	private BackupSelectionPanel panel = null;
	UndoButtonListener(BackupSelectionPanel panel)
	{
		this.panel = panel;
	}
	@Override
	public void actionPerformed(ActionEvent event)
	{
		panel.onUndoClicked(event);
	}
}
