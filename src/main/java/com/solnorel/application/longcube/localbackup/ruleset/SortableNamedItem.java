/*
 * A label with a selected flag whose toString and ordering both use the label text.
 */
package com.solnorel.application.longcube.localbackup.ruleset;

/**
 * A label with a selected flag, ordered by its label.
 */
public class SortableNamedItem implements Comparable {
	private boolean selected = false;
	private String label = null;
	
	public SortableNamedItem(boolean selected, String label) {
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
	
	public String toString() {
		return label;
	}
	
	// Implements the Comparable interface
	//
	public int compareTo(Object obj) {
	    // A null argument sorts before this item and any object that is not a SortableNamedItem
	    // sorts after it. Two items compare by String.compareTo on their labels, case-sensitively,
	    // so "Zip" sorts before "apple".
	    if (obj == null) {
	        return 1;
	    }
	    
	    if (! (obj instanceof SortableNamedItem)) {
	        return -1;
	    }
	    
	    SortableNamedItem item = (SortableNamedItem)obj;
        return label.compareTo(item.label);
	}
}
