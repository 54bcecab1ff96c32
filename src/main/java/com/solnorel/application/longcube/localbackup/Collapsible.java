/*
 * Declares collapsing, expanding and refreshing a section, plus access to its panel.
 */
package com.solnorel.application.longcube.localbackup;

import javax.swing.JPanel;

public interface Collapsible {
	public void collapse();
	public void expand();
	public void refresh();
	public JPanel getPanel();
}
