/*
 * Hands every item state change, selection and deselection alike, to the editor's
 * onApplyToFolderChanged with the event as it came.
 */
package com.solnorel.application.longcube.localbackup.ruleset;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ApplyToFolderHandler implements ItemListener
{
	private RuleEditor target = null;

	ApplyToFolderHandler(RuleEditor target)
	{
		this.target = target;
	}
	public void itemStateChanged(ItemEvent e)
	{
		target.onApplyToFolderChanged(e);
	}
}
