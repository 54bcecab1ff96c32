/*
 * Hands every item state change, both selection and deselection alike, to the editor's
 * onModifiedDateToggled with the event as it came.
 */
package com.solnorel.application.longcube.localbackup.ruleset;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ModifiedDateCheckHandler implements ItemListener
{
	private RuleEditor target = null;

	ModifiedDateCheckHandler(RuleEditor target)
	{
		this.target = target;
	}
	public void itemStateChanged(ItemEvent e)
	{
		target.onModifiedDateToggled(e);
	}
}
