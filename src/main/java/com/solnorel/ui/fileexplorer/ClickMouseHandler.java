/*
 * Forwards mouse clicks and presses to its owning FileExplorerPanel2, whose
 * clearSelectionOnButtonOne and focusOnPress methods do all the handling.
 */
package com.solnorel.ui.fileexplorer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ClickMouseHandler extends MouseAdapter
{
  private FileExplorerPanel2 owner;

  ClickMouseHandler(FileExplorerPanel2 o)
  {
    super();
    owner = o;
  }

  @Override
  public void mouseClicked(MouseEvent evt)
  {
    owner.clearSelectionOnButtonOne(evt);
  }

  @Override
  public void mousePressed(MouseEvent evt)
  {
    owner.focusOnPress(evt);
  }
}
