/*
 * Forwards key presses and releases on the tree to the panel, which defers folder navigation while
 * an arrow key is held down.
 */
package com.solnorel.ui.fileexplorer;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Delegates pressed and released events to the FolderTreePanel.
 *
 */
class TreeKeyAdapter extends KeyAdapter{
  private FolderTreePanel folderTree;
  TreeKeyAdapter(FolderTreePanel folderTree){
    this.folderTree = folderTree;
  }

  public void keyPressed(KeyEvent e){
    folderTree.onKeyPressed(e);
  }

  public void keyReleased(KeyEvent e){
    folderTree.onKeyReleased(e);
  }
}
