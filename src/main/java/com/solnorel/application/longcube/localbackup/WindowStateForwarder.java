/*
 * Passes every window state change, such as iconifying or maximizing, to the given
 * ControlCenterFrame's restoreBounds method.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;

class WindowStateForwarder implements WindowStateListener
{
  private ControlCenterFrame window = null;
  
  WindowStateForwarder(ControlCenterFrame window)
  {
    this.window = window;
  }
  
  public void windowStateChanged(WindowEvent e)
  {
    window.restoreBounds(e);
  }
}
