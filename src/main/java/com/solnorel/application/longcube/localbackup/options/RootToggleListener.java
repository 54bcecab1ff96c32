/*
 * Forwards action events from the desktop check box to onRootToggled, which applies include or
 * exclude rules to rootPath.
 */
package com.solnorel.application.longcube.localbackup.options;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RootToggleListener
  implements ActionListener
{
  private BackupSourcePanel panel;

  RootToggleListener(BackupSourcePanel panel)
  {
    this.panel = panel;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    this.panel.onRootToggled(e);
  }
}
