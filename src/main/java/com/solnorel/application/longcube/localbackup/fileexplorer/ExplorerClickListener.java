package com.solnorel.application.longcube.localbackup.fileexplorer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ExplorerClickListener extends MouseAdapter {
    private ExplorerPanel pane;

    ExplorerClickListener(ExplorerPanel pane) {
        this.pane = pane;
    }

    public void mouseClicked(MouseEvent event) {
        this.pane.onClick(event);
    }
    public void mousePressed(MouseEvent event) {
        this.pane.onPress(event);
    }
}
