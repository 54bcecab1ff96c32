/*
 * Calls exitMenuItem_actionPerformed on the DiffWindow given to its constructor each time an
 * action event arrives; the event itself is passed through as is.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/*
 * DiffWindow_exitMenuItem_actionAdapter
 */
class DiffWindow_exitMenuItem_actionAdapter implements ActionListener {
  DiffWindow owner;

  DiffWindow_exitMenuItem_actionAdapter(DiffWindow frame) {
    owner = frame;
  }

  /**
   * Catch panel action event
   */
  public void actionPerformed(ActionEvent e) {
    owner.exitMenuItem_actionPerformed(e);
  }

}
