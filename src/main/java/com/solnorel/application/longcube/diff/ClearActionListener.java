package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ClearActionListener implements ActionListener {
  private DiffWindow owner;

  ClearActionListener(DiffWindow f) {
    owner = f;
  }

  /**
   * Catch panel action event
   */
  public void actionPerformed(ActionEvent e) {
    owner.onCurrentDiffMenu(e);
  }

}
