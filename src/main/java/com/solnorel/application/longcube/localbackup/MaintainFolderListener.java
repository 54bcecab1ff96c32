/*
 * Passes every item state change, selection or deselection, to onMaintainFolderToggled on the
 * RestoreDialog it was built with.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class MaintainFolderListener implements ItemListener {
    private RestoreDialog dialog;
    
    MaintainFolderListener(RestoreDialog dialog) {
        this.dialog= dialog;
    }
    public void itemStateChanged(ItemEvent evt) {
        dialog.onMaintainFolderToggled(evt);
    }
}
