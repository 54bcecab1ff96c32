/*
 * Passes every ItemEvent it receives, unchanged, to onDateOperatorChanged on the RuleEditor given
 * to the constructor.
 */
package com.solnorel.application.longcube.localbackup.ruleset;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class DateOperatorItemRelay implements ItemListener
{
	private RuleEditor target = null;

	DateOperatorItemRelay(RuleEditor target)
	{
		this.target = target;
	}
	public void itemStateChanged(ItemEvent e)
	{
		target.onDateOperatorChanged(e);
	}
}
