/*
 * Passes clicks on the history table to HistoryPanel.openSelectedRow, which opens the selected
 * entry's report on a left double-click.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class RowDoubleClickListener extends MouseAdapter{

	private HistoryPanel panel;

	RowDoubleClickListener(HistoryPanel panel) {
		this.panel = panel;
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		panel.openSelectedRow(e);
	}

	
}
