package com.solnorel.ui.fileexplorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Simple class to delegate actionPerformed to another object's method
 *
 */
class RefreshActionListener implements ActionListener{
  private FolderTreePanel folderTree;

  RefreshActionListener(FolderTreePanel folderTree){
    this.folderTree = folderTree;
  }

  /**
   * Forwards refresh button clicks to onRefresh on the panel passed in.
   */
  public void actionPerformed(ActionEvent evt){
    folderTree.onRefresh(evt);
  }
}
