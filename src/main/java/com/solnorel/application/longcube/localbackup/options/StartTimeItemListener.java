/*
 * Passes every item state change to BackupSchedulePanel.onStartTimeToggled; the panel attaches it
 * to its fixed start-time radio button only.
 */
package com.solnorel.application.longcube.localbackup.options;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class StartTimeItemListener implements ItemListener {
    private BackupSchedulePanel page;

    StartTimeItemListener(BackupSchedulePanel page) {
        this.page = page;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        page.onStartTimeToggled(e);
    }
}
