/*
 * Of the MouseAdapter callbacks, overrides only mouse release, passing that event to the report
 * frame's onToggleDetails.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DetailsToggleListener extends MouseAdapter {
    private RestoreReportFrame frame;
    
    DetailsToggleListener(RestoreReportFrame frame) {
        this.frame= frame;
    }
    
    public void mouseReleased(MouseEvent evt) {
        frame.onToggleDetails(evt);
    }
}
