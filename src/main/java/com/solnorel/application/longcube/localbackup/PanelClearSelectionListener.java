/*
 * Sends mouse clicks on the history scroll pane to HistoryPanel.clearSelection, which deselects
 * table rows only for left-button clicks.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PanelClearSelectionListener extends MouseAdapter{

	private HistoryPanel panel;
	
	PanelClearSelectionListener(HistoryPanel panel){
		this.panel=panel;
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		panel.clearSelection(e);
	}

}
