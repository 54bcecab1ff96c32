package com.solnorel.application.longcube.localbackup.ruleset;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class FileSizeItemRelay implements ItemListener
{
	private RuleEditor target = null;

	FileSizeItemRelay(RuleEditor target)
	{
		this.target = target;
	}
	public void itemStateChanged(ItemEvent e)
	{
		target.onFileSizeToggled(e);
	}
}
