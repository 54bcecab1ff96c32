package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/*
 * OpenLeftActionListener
 */
class OpenLeftActionListener implements ActionListener {
  DiffWindow owner;

  OpenLeftActionListener(DiffWindow frame) {
    owner = frame;
  }

  /**
   * Catch panel action event
   */
  public void actionPerformed(ActionEvent e) {
    owner.onExit(e);
  }

}
