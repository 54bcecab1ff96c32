/*
 * Passes each action event from the drive selection button to
 * RestoreDrivePanel.onSelectDriveClicked, which opens the drive chooser dialog.
 */
package com.solnorel.application.longcube.localbackup.options;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DriveButtonListener
    implements ActionListener {
  private RestoreDrivePanel page;

  DriveButtonListener(RestoreDrivePanel page) {
    this.page = page;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    page.onSelectDriveClicked(e);
  }
}
