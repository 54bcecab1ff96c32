/*
 * Forwards each action event, such as a button press, to the given AboutDialog's onOkClicked
 * method.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionForwarder implements ActionListener
{
  private AboutDialog target = null;
  
  ActionForwarder(AboutDialog target)
  {
    this.target = target;
  }
  
  public void actionPerformed(ActionEvent e)
  {
    target.onOkClicked(e);
  }
}
