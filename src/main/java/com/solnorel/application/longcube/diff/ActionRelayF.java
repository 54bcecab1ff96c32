/*
 * Forwards every action event it receives to nextDifference on the DiffDialog given to its
 * constructor, event included.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionRelayF implements ActionListener {
  private DiffDialog target;

  ActionRelayF(DiffDialog target) {
    this.target = target;
  }
  public void actionPerformed(ActionEvent evt) {
    target.nextDifference(evt);
  }
}
