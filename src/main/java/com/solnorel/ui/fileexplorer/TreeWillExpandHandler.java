package com.solnorel.ui.fileexplorer;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;

/**
 * Simple class to delegate tree will expand calls
 *
 */
class TreeWillExpandHandler implements TreeWillExpandListener{
  private FolderTreePanel folderTree;
  TreeWillExpandHandler(FolderTreePanel folderTree){
    this.folderTree = folderTree;
  }

  public void treeWillExpand(TreeExpansionEvent evt){
    // A veto from onTreeWillExpand is printed and swallowed here. This listener never throws, so
    // the expansion goes ahead.
    try{
      folderTree.onTreeWillExpand(evt);
    }
    catch(ExpandVetoException e){
      e.printStackTrace();
    }
  }
  public void treeWillCollapse(TreeExpansionEvent evt){
    //nothing to do before collapse
  }
}
