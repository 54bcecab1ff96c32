package com.solnorel.application.longcube.localbackup.ruleset;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ApplyToFolderItemRelay implements ItemListener
{
	private RuleEditor target = null;

	ApplyToFolderItemRelay(RuleEditor target)
	{
		this.target = target;
	}
	public void itemStateChanged(ItemEvent e)
	{
		target.onApplyToFolderChanged(e);
	}
}
