/*
 * Passes every ItemEvent it receives, unchanged, to onIncludeSubfoldersChanged on the RuleEditor
 * given to the constructor.
 */
package com.solnorel.application.longcube.localbackup.ruleset;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class IncludeSubfoldersItemRelay implements ItemListener
{
	private RuleEditor target = null;

	IncludeSubfoldersItemRelay(RuleEditor target)
	{
		this.target = target;
	}
	public void itemStateChanged(ItemEvent e)
	{
		target.onIncludeSubfoldersChanged(e);
	}
}
