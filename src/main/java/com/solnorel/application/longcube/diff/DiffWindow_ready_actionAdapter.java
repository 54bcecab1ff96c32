/*
 * Calls onOpenFiles on the owning DiffWindow for every action event, handing over the event
 * unchanged.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DiffWindow_ready_actionAdapter implements ActionListener {
  private DiffWindow owner;

  DiffWindow_ready_actionAdapter(DiffWindow f) {
    owner = f;
  }
  public void actionPerformed(ActionEvent e) {
    owner.onOpenFiles(e);
  }
}
