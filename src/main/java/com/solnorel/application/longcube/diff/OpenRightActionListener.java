package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OpenRightActionListener implements ActionListener {
  DiffWindow owner;

  OpenRightActionListener(DiffWindow frame) {
    owner = frame;
  }

  public void actionPerformed(ActionEvent e) {
    owner.onAbout(e);
  }
}
