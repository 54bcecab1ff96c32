package com.solnorel.application.longcube.localbackup.ruleset;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ModifiedDateItemRelay implements ItemListener
{
	private RuleEditor target = null;

	ModifiedDateItemRelay(RuleEditor target)
	{
		this.target = target;
	}
	public void itemStateChanged(ItemEvent e)
	{
		target.onModifiedDateToggled(e);
	}
}
