package com.solnorel.application.longcube.localbackup.ruleset;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class FileNameItemRelay implements ItemListener
{
	private RuleEditor target = null;

	FileNameItemRelay(RuleEditor target)
	{
		this.target = target;
	}
	public void itemStateChanged(ItemEvent e)
	{
		target.onFileNameToggled(e);
	}
}
