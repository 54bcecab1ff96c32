/*
 * Forwards clicks, presses and releases to the panel; the press and release pair tracks whether
 * the left button is down, which a background child-loading task waits on.
 */
package com.solnorel.ui.fileexplorer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Class to delegate mouse listener events
 *
 */
class TreeMouseAdapter extends MouseAdapter{
  private FolderTreePanel folderTree;
  TreeMouseAdapter(FolderTreePanel folderTree){
    this.folderTree = folderTree;
  }

  public void mouseClicked(MouseEvent e){
    folderTree.onMouseClicked(e);
  }
  public void mousePressed(MouseEvent e){
    folderTree.onMousePressed(e);
  }
  public void mouseReleased(MouseEvent e){
    folderTree.onMouseReleased(e);
  }

}
