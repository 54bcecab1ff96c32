package com.solnorel.application.longcube.localbackup.fileexplorer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ExplorerMouseListener extends MouseAdapter {
   private ExplorerPanel pane;

   ExplorerMouseListener(ExplorerPanel pane) {
      this.pane = pane;
   }

   public void mouseClicked(MouseEvent event) {
      this.pane.onMouseClicked(event);
   }

   public void mousePressed(MouseEvent event) {
      this.pane.onMousePressed(event);
   }

   public void mouseReleased(MouseEvent event) {
      this.pane.onMouseReleased(event);
   }
}
