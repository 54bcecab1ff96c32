/*
 * Forwards clicks, presses and releases to three separate owner methods. AWT delivers press, then
 * release, then click, so markMousePressed and markMouseReleased run before handleMouseClicked for
 * the same click.
 */
package com.solnorel.ui.fileexplorer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PressMouseHandler extends MouseAdapter
{
  private FileExplorerPanel2 owner;

  PressMouseHandler(FileExplorerPanel2 o)
  {
    super();
    owner = o;
  }

  @Override
  public void mouseClicked(MouseEvent evt)
  {
    owner.handleMouseClicked(evt);
  }

  @Override
  public void mousePressed(MouseEvent evt)
  {
    owner.markMousePressed(evt);
  }

  @Override
  public void mouseReleased(MouseEvent evt)
  {
    owner.markMouseReleased(evt);
  }
}
