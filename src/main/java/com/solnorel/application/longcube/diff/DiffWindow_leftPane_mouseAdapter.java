/*
 * Sends mouse presses to onLeftMouse and mouse releases to onRightMouse on the owning DiffWindow;
 * all other mouse events are ignored.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DiffWindow_leftPane_mouseAdapter extends MouseAdapter {
  private DiffWindow owner;

  DiffWindow_leftPane_mouseAdapter(DiffWindow f) {
    owner = f;
  }

  public void mousePressed(MouseEvent e) {
    owner.onLeftMouse(e);
  }

  public void mouseReleased(MouseEvent e) {
    owner.onRightMouse(e);
  }

}
