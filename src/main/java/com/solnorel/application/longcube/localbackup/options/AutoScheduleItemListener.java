/*
 * Forwards every item state change to BackupSchedulePanel.onAutoScheduleToggled; the panel
 * attaches it to its automatic-backup radio button only.
 */
package com.solnorel.application.longcube.localbackup.options;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class AutoScheduleItemListener
    implements ItemListener {
  private BackupSchedulePanel page;

  AutoScheduleItemListener(BackupSchedulePanel page) {
    this.page = page;
  }

  @Override
  public void itemStateChanged(ItemEvent e) {
    page.onAutoScheduleToggled(e);
  }
}
