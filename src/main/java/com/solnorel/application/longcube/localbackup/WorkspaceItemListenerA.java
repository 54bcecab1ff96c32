/*
 * Forwards item state changes, both selection and deselection, to
 * RestoreDialog.onOriginalLocationToggled, which receives the event to tell them apart.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class WorkspaceItemListenerA implements ItemListener {
	private RestoreDialog owner;

	WorkspaceItemListenerA(RestoreDialog owner) {
		this.owner = owner;
	}

	@Override
	public void itemStateChanged(ItemEvent event) {
		this.owner.onOriginalLocationToggled(event);
	}
}
