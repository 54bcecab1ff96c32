/*
 * A mutable pair of a display label and a selected flag, with package-visible fields that classes
 * in this package can read directly.
 */
package com.solnorel.application.longcube.localbackup.ruleset;

/**
 * A label with a selected flag.
 */
public class NamedItem {
	boolean selected = false;
	String label = null;
	
	public NamedItem(boolean selected, String label) {
		this.selected = selected;
		this.label = label;
	}

	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean mark) {
		this.selected = mark;
	}

	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
}
