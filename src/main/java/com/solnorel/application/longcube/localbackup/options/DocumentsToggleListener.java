/*
 * Forwards action events from the documents check box to onDocumentsToggled on the
 * BackupSourcePanel passed at construction.
 */
package com.solnorel.application.longcube.localbackup.options;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DocumentsToggleListener
  implements ActionListener
{
  private BackupSourcePanel panel;

  DocumentsToggleListener(BackupSourcePanel panel)
  {
    this.panel = panel;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    this.panel.onDocumentsToggled(e);
  }
}
