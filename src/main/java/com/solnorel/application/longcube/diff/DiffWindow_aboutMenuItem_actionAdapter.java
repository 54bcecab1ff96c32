/*
 * Calls aboutMenuItem_actionPerformed on the DiffWindow given to its constructor for every action
 * event, handing over the event unchanged.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DiffWindow_aboutMenuItem_actionAdapter implements ActionListener {
  DiffWindow owner;

  DiffWindow_aboutMenuItem_actionAdapter(DiffWindow frame) {
    owner = frame;
  }

  public void actionPerformed(ActionEvent e) {
    owner.aboutMenuItem_actionPerformed(e);
  }
}
