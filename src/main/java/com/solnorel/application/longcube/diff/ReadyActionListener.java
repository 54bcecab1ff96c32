package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ReadyActionListener implements ActionListener {
  private DiffWindow owner;

  ReadyActionListener(DiffWindow f) {
    owner = f;
  }
  public void actionPerformed(ActionEvent e) {
    owner.onOpenFiles(e);
  }
}
