package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ToggleMaximizeRelay implements ActionListener {
  private DiffDialog target;

  ToggleMaximizeRelay(DiffDialog target) {
    this.target = target;
  }
  public void actionPerformed(ActionEvent evt) {
    target.toggleMaximize(evt);
  }
}
