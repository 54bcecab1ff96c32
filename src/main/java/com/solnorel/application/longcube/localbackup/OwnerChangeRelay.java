/*
 * Forwards every change event it receives, unchanged, to the owning BackupProgressPanel's
 * onSleepSliderChanged handler.
 */
package com.solnorel.application.longcube.localbackup;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class OwnerChangeRelay implements ChangeListener {

    private BackupProgressPanel owner = null;

    /*-----------------------------------------------------------------*\
                                Constructors
    \*-----------------------------------------------------------------*/

    OwnerChangeRelay(BackupProgressPanel owner) {
        this.owner = owner;
    }

    /*-----------------------------------------------------------------*\
                               Event Handlers
    \*-----------------------------------------------------------------*/

    public void stateChanged(ChangeEvent e) {
        // The owner must be non-null: the constructor stores it without a check, and each event
        // dereferences it.
        owner.onSleepSliderChanged(e);
    }

}
