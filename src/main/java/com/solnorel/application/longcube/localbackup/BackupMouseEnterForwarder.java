/*
 * Mouse listener that forwards only mouse-entered events to the given BackupSummaryPanel's
 * onScheduleHover; every other mouse event keeps MouseAdapter's empty default.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class BackupMouseEnterForwarder extends MouseAdapter {
    private BackupSummaryPanel target; 

    BackupMouseEnterForwarder(BackupSummaryPanel target) {
        this.target = target;
    }
    public void mouseEntered(MouseEvent  evt) {
        target.onScheduleHover(evt);
    }
}
