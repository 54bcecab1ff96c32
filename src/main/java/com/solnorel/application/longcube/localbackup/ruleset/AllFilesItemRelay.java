package com.solnorel.application.longcube.localbackup.ruleset;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class AllFilesItemRelay implements ItemListener
{
	private RuleEditor target = null;

	AllFilesItemRelay(RuleEditor target)
	{
		this.target = target;
	}
	public void itemStateChanged(ItemEvent e)
	{
		target.onAllFilesChanged(e);
	}
}
