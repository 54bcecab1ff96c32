/*
 * Passes every resize event of the panel it was built with to that panel's onResized, which lays
 * out the list again.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ResizeListener extends ComponentAdapter {
	ItemListPanel owner;

	ResizeListener(ItemListPanel in_owner) {
		super();
		owner = in_owner;
	}

	public void componentResized(ComponentEvent e) {
		owner.onResized(e);
	}
}
