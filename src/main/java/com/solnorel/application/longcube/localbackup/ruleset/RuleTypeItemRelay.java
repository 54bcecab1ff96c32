/*
 * Passes every ItemEvent it receives, unchanged, to onRuleTypeChanged on the RuleEditor given to
 * the constructor.
 */
package com.solnorel.application.longcube.localbackup.ruleset;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class RuleTypeItemRelay implements ItemListener
{
	private RuleEditor target = null;

	RuleTypeItemRelay(RuleEditor target)
	{
		this.target = target;
	}
	public void itemStateChanged(ItemEvent e)
	{
		target.onRuleTypeChanged(e);
	}
}
