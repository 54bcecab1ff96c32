/*
 * Forwards action events from the favorites check box to onFavoritesToggled on the
 * BackupSourcePanel passed at construction.
 */
package com.solnorel.application.longcube.localbackup.options;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FavoritesToggleListener
  implements ActionListener
{
  private BackupSourcePanel panel;

  FavoritesToggleListener(BackupSourcePanel panel)
  {
    this.panel = panel;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    this.panel.onFavoritesToggled(e);
  }
}
