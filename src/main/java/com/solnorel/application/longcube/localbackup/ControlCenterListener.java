/*
 * Relays each action event to onControlCenterClicked on the RestoreReportFrame it was constructed
 * with, keeping no other state.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ControlCenterListener implements ActionListener {
    private RestoreReportFrame frame;

    ControlCenterListener(RestoreReportFrame frame) {
        this.frame= frame;
    }
    
    public void actionPerformed(ActionEvent evt) {
        frame.onControlCenterClicked(evt);
    }
}
