/*
 * Hands every item state change, selection and deselection alike, to the editor's
 * onFileSizeToggled with the event as it came.
 */
package com.solnorel.application.longcube.localbackup.ruleset;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class FileSizeCheckHandler implements ItemListener
{
	private RuleEditor target = null;

	FileSizeCheckHandler(RuleEditor target)
	{
		this.target = target;
	}
	public void itemStateChanged(ItemEvent e)
	{
		target.onFileSizeToggled(e);
	}
}
