package com.solnorel.application.longcube.localbackup.fileexplorer;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class ExplorerKeyListener extends KeyAdapter {
   private ExplorerPanel pane;

   ExplorerKeyListener(ExplorerPanel pane) {
      this.pane = pane;
   }

   public void keyPressed(KeyEvent event) {
      this.pane.onKeyPressed(event);
   }
}
