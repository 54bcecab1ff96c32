/*
 * Passes every mouse click on the desktop check box to UserFilesDialog's toggleDesktop, which
 * decides whether the click matters.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DesktopClickListener extends MouseAdapter
{
  private UserFilesDialog dialog = null;
  
  DesktopClickListener(UserFilesDialog dialog)
  {
    this.dialog = dialog;    
  }
  
  public void mouseClicked(MouseEvent e)
  {
    dialog.toggleDesktop(e);
  }
}
