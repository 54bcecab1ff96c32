/*
 * Mouse-motion listener that hands every mouse-moved event to the given BackupSummaryPanel's
 * onFilesHover; drag events keep the adapter's empty default.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class FilesHoverMouseMoveForwarder extends MouseMotionAdapter {
    private BackupSummaryPanel target; 

    FilesHoverMouseMoveForwarder(BackupSummaryPanel target) {
        this.target = target;
    }
    public void mouseMoved(MouseEvent  evt) {
        target.onFilesHover(evt);
    }
}
