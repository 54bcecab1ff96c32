/*
 * Calls onPrevDiffMenu on the DiffWindow kept in a private field for every action event, handing
 * over the event unchanged.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DiffWindow_filter_actionAdapter implements ActionListener {
  private DiffWindow owner;

  DiffWindow_filter_actionAdapter(DiffWindow f) {
    owner = f;
  }

  /**
   * Catch panel action event
   */
  public void actionPerformed(ActionEvent e) {
    owner.onPrevDiffMenu(e);
  }

}
