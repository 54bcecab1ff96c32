/*
 * Sends each action event to onCloseClicked on the RestoreReportFrame it holds, which disposes the
 * frame and notifies LocalBackupMain.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ReportCloseListener implements ActionListener {
    private RestoreReportFrame frame;
    
    ReportCloseListener(RestoreReportFrame frame) {
        this.frame= frame;
    }
    
    public void actionPerformed(ActionEvent evt) {
        frame.onCloseClicked(evt);
    }
}
