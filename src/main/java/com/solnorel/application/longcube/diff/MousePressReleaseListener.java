package com.solnorel.application.longcube.diff;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MousePressReleaseListener extends MouseAdapter {
  private DiffWindow owner;

  MousePressReleaseListener(DiffWindow f) {
    owner = f;
  }

  public void mousePressed(MouseEvent e) {
    owner.onLeftMouse(e);
  }

  public void mouseReleased(MouseEvent e) {
    owner.onRightMouse(e);
  }

}
