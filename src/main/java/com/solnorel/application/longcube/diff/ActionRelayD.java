/*
 * Forwards every action event it receives to previousDifference on the DiffDialog given to its
 * constructor, event included.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionRelayD implements ActionListener {
  private DiffDialog target;

  ActionRelayD(DiffDialog target) {
    this.target = target;
  }
  public void actionPerformed(ActionEvent evt) {
    target.previousDifference(evt);
  }
}
