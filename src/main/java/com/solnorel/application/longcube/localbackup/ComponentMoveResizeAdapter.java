/*
 * Forwards window move and resize events to ControlCenterFrame's recordMove and recordResize, so
 * that handling stays in the frame.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ComponentMoveResizeAdapter extends ComponentAdapter {
	private ControlCenterFrame owner;

	ComponentMoveResizeAdapter(ControlCenterFrame owner) {
		this.owner = owner;
	}

	@Override
	public void componentMoved(ComponentEvent event) {
		this.owner.recordMove(event);
	}

	@Override
	public void componentResized(ComponentEvent event) {
		this.owner.recordResize(event);
	}
}
