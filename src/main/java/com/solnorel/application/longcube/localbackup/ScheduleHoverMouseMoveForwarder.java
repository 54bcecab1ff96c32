/*
 * Mouse-motion listener that hands every mouse-moved event to the given BackupSummaryPanel's
 * onScheduleHover, the same handler BackupMouseEnterForwarder calls on mouse entry.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class ScheduleHoverMouseMoveForwarder extends MouseMotionAdapter {
    private BackupSummaryPanel target; 

    ScheduleHoverMouseMoveForwarder(BackupSummaryPanel target) {
        this.target = target;
    }
    public void mouseMoved(MouseEvent  evt) {
        target.onScheduleHover(evt);
    }
}
