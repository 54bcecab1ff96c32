package com.solnorel.application.longcube.diff;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MouseSelectionListener extends MouseAdapter {
  private DiffWindow owner;

  MouseSelectionListener(DiffWindow f) {
    owner = f;
  }

  public void mousePressed(MouseEvent e) {
    owner.onLeftMouseReleased(e);
  }

  public void mouseReleased(MouseEvent e) {
    owner.onRightMouseReleased(e);
  }

}
