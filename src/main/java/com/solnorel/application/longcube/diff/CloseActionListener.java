package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CloseActionListener implements ActionListener {
  private DiffWindow owner;

  CloseActionListener(DiffWindow f) {
    owner = f;
  }

  /**
   * Catch panel action event
   */
  public void actionPerformed(ActionEvent e) {
    owner.onLastDiffMenu(e);
  }

}
