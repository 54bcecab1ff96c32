package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PreviousDifferenceRelay implements ActionListener {
  private DiffDialog target;

  PreviousDifferenceRelay(DiffDialog target) {
    this.target = target;
  }
  public void actionPerformed(ActionEvent evt) {
    target.previousDifference(evt);
  }
}
