/*
 * Passes every mouse click on the documents check box to UserFilesDialog's toggleDocuments, which
 * decides whether the click matters.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DocumentsClickListener extends MouseAdapter
{
  private UserFilesDialog dialog = null;
  
  DocumentsClickListener(UserFilesDialog dialog)
  {
    this.dialog = dialog;    
  }
  
  public void mouseClicked(MouseEvent e)
  {
    dialog.toggleDocuments(e);    
  }
}
