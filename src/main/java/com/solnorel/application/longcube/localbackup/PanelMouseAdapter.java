/*
 * Forwards mouse clicks, presses and releases to VersionsDialog's onTableClick,
 * onTableMousePressed and onTableMouseReleased; other mouse events keep MouseAdapter's empty
 * defaults.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PanelMouseAdapter extends MouseAdapter {
	private VersionsDialog owner;

	PanelMouseAdapter(VersionsDialog owner) {
		this.owner = owner;
	}

	@Override
	public void mouseClicked(MouseEvent event) {
		this.owner.onTableClick(event);
	}

	@Override
	public void mousePressed(MouseEvent event) {
		this.owner.onTableMousePressed(event);
	}

	@Override
	public void mouseReleased(MouseEvent event) {
		this.owner.onTableMouseReleased(event);
	}
}
