package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OnPreviousDifferenceRelay implements ActionListener {
  private DiffDialog target;

  OnPreviousDifferenceRelay(DiffDialog target) {
    this.target = target;
  }
  public void actionPerformed(ActionEvent evt) {
    target.onPreviousDifference(evt);
  }
}
