/*
 * Walks the records of a LocalBackupDatabase one at a time, starting from every non-deleted record
 * that getAllRecords returns and expanding directories only as they are handed out. Callers loop
 * on hasNodes and nextNode, which both lock the instance that owns the pending list.
 */
package com.solnorel.application.longcube.localbackup;

import java.util.ArrayList;

public class NodeIterator
{
  private ArrayList nodes = new ArrayList();
  private LocalBackupDatabase tree = null;
  
  public NodeIterator (LocalBackupDatabase tree)
  {
    this.tree = tree;
    
    if (tree != null)
    {
      LocalBackupDatabase.FileRecord[] roots = tree.getAllRecords();
      
      if (roots != null)
      {
        int index = 0;
        for (int i = 0; i < roots.length; i++)
        {
          // do not add deleted items
          if (!roots[i].isDeleted())
          {
            nodes.add(index, roots[i]);
            index++;
          }
        }
      }
    }        
  }
  
  public synchronized boolean hasNodes()
  {
    if (nodes.size() > 0)
      return true;
    
    return false;
  }
  
  public synchronized LocalBackupDatabase.FileRecord nextNode()
  {
    LocalBackupDatabase.FileRecord node = null;
    
    if (nodes.size() > 0)
    {
      node = (LocalBackupDatabase.FileRecord) nodes.get(0);
      nodes.remove(0);
      
      // children go to the front so the traversal is depth-first
      if ((node != null) && node.isDirectory() && !node.isFile())
      {
        LocalBackupDatabase.FileRecord[] roots = tree.getChildren(node.getPath());
        
        if (roots != null)
        {
          // Inserting at a rising index keeps children in getChildren order: with pending [A, B]
          // and A holding a1, a2, returning A leaves [a1, a2, B].
          int index = 0;
          for (int i = 0; i < roots.length; i++)
          {
            nodes.add(index++, roots[i]);
          }
        }
      }
    }
    
    return node;
  }
}
