/*
 * Forwards each action event from the Cancel button it is attached to onto UserFilesDialog's
 * onCancelPressed method.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CancelActionListener implements ActionListener
{
  private UserFilesDialog dialog = null;
  
  CancelActionListener(UserFilesDialog dialog)
  {
    this.dialog = dialog;
  }
  
  public void actionPerformed(ActionEvent e)
  {
    dialog.onCancelPressed(e);    
  }
}
