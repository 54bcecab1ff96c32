/*
 * Forwards each action event from the OK button it is attached to onto UserFilesDialog's
 * onOkPressed method.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OkActionListener implements ActionListener
{
  private UserFilesDialog dialog = null;
  
  OkActionListener(UserFilesDialog dialog)
  {
    this.dialog = dialog;
  }
  
  public void actionPerformed(ActionEvent e)
  {    
    dialog.onOkPressed(e);  
  }
}
