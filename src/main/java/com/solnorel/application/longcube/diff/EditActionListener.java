package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/*
 * EditActionListener
 */
class EditActionListener implements ActionListener {
  private DiffWindow owner;

  EditActionListener(DiffWindow f) {
    owner = f;
  }

  /**
   * Catch panel action event
   */
  public void actionPerformed(ActionEvent e) {
    owner.prevDiff(e);
  }

}
