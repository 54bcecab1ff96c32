/*
 * Forwards every action event it receives to onPreviousDifference on the DiffDialog given to its
 * constructor, event included.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionRelayI implements ActionListener {
  private DiffDialog target;

  ActionRelayI(DiffDialog target) {
    this.target = target;
  }
  public void actionPerformed(ActionEvent evt) {
    target.onPreviousDifference(evt);
  }
}
