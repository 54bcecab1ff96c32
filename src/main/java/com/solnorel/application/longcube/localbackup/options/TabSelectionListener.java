/*
 * Relays selection changes in the options sidebar list to OptionsPanel.onTabSelected, which shows
 * the page for the selected tab index.
 */
package com.solnorel.application.longcube.localbackup.options;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TabSelectionListener implements ListSelectionListener
{
	private OptionsPanel owner;
	
	TabSelectionListener(OptionsPanel owner)
	{
		this.owner=owner;
	}
	
    public void valueChanged(ListSelectionEvent e)
	{
	    owner.onTabSelected(e);
    }
}
