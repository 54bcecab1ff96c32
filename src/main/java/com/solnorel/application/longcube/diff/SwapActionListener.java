package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/*
 * SwapActionListener
 */
class SwapActionListener implements ActionListener {
  private DiffWindow owner;

  SwapActionListener(DiffWindow f) {
    owner = f;
  }

  /**
   * Catch panel action event
   */
  public void actionPerformed(ActionEvent e) {
    owner.toggleDetails(e);
  }

}
