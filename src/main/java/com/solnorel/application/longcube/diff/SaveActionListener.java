package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/*
 * SaveActionListener
 */
class SaveActionListener implements ActionListener {
  private DiffWindow owner;

  SaveActionListener(DiffWindow f) {
    owner = f;
  }

  /**
   * Catch panel action event
   */
  public void actionPerformed(ActionEvent e) {
    owner.reloadFiles(e);
  }

}
