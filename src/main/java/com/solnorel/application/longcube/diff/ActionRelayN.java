/*
 * Forwards every action event it receives to toggleMaximize on the DiffDialog given to its
 * constructor, event included.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionRelayN implements ActionListener {
  private DiffDialog target;

  ActionRelayN(DiffDialog target) {
    this.target = target;
  }
  public void actionPerformed(ActionEvent evt) {
    target.toggleMaximize(evt);
  }
}
