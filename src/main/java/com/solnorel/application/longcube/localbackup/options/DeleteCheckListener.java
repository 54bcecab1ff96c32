/*
 * Passes each item-state change of the delete checkbox to its owning page's onDeleteToggled.
 */
package com.solnorel.application.longcube.localbackup.options;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class DeleteCheckListener implements ItemListener {
    private BackupOptionsPage owner;

    DeleteCheckListener(BackupOptionsPage owner) {
        this.owner = owner;
    }

    public void itemStateChanged(ItemEvent e) {
        owner.onDeleteToggled(e);
    }

}
