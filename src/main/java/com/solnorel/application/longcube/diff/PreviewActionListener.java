package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/*
 * PreviewActionListener
 */
class PreviewActionListener implements ActionListener {
  private DiffWindow owner;

  PreviewActionListener(DiffWindow f) {
    owner = f;
  }

  /**
   * Catch panel action event
   */
  public void actionPerformed(ActionEvent e) {
    owner.copySelection(e);
  }

}
