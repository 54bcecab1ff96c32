/*
 * Passes every mouse click on the favorites check box to UserFilesDialog's toggleFavorites, which
 * decides whether the click matters.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class FavoritesClickListener extends MouseAdapter
{
  private UserFilesDialog dialog = null;
  
  FavoritesClickListener(UserFilesDialog dialog)
  {
    this.dialog = dialog;    
  }
  
  public void mouseClicked(MouseEvent e)
  {
    dialog.toggleFavorites(e);    
  }
}
