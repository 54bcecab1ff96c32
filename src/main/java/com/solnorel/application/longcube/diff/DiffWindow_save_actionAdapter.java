/*
 * Calls reloadFiles on the DiffWindow kept in a private field each time an action event arrives,
 * handing over the event unchanged to that method.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/*
 * DiffWindow_save_actionAdapter
 */
class DiffWindow_save_actionAdapter implements ActionListener {
  private DiffWindow owner;

  DiffWindow_save_actionAdapter(DiffWindow f) {
    owner = f;
  }

  /**
   * Catch panel action event
   */
  public void actionPerformed(ActionEvent e) {
    owner.reloadFiles(e);
  }

}
