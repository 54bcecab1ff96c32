/*
 * Forwards every action event it receives to lastDifference on the DiffDialog given to its
 * constructor, event included.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionRelayG implements ActionListener {
  private DiffDialog target;

  ActionRelayG(DiffDialog target) {
    this.target = target;
  }
  public void actionPerformed(ActionEvent evt) {
    target.lastDifference(evt);
  }
}
