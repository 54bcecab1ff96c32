/*
 * Hands every item state change, selection and deselection alike, to the editor's
 * onAllFilesChanged with the event as it came.
 */
package com.solnorel.application.longcube.localbackup.ruleset;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class AllFilesRadioHandler implements ItemListener
{
	private RuleEditor target = null;

	AllFilesRadioHandler(RuleEditor target)
	{
		this.target = target;
	}
	public void itemStateChanged(ItemEvent e)
	{
		target.onAllFilesChanged(e);
	}
}
