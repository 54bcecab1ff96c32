package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CompareActionListener implements ActionListener {
  private DiffWindow owner;

  CompareActionListener(DiffWindow f) {
    owner = f;
  }

  /**
   * Catch panel action event
   */
  public void actionPerformed(ActionEvent e) {
    owner.currentDiff(e);
  }

}
