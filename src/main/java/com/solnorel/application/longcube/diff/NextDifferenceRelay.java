package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class NextDifferenceRelay implements ActionListener {
  private DiffDialog target;

  NextDifferenceRelay(DiffDialog target) {
    this.target = target;
  }
  public void actionPerformed(ActionEvent evt) {
    target.nextDifference(evt);
  }
}
