/*
 * A read-only, word-wrapping text area styled to look like a label; both constructors apply the
 * same style.
 */
package com.solnorel.ui;

import java.awt.Color;

import javax.swing.JTextArea;

public class DescriptionLabel extends JTextArea {
   public DescriptionLabel() {
      super();
      this.setupStyle();
   }
   public DescriptionLabel(String text) {
      super(text);
      this.setupStyle();
   }
   public void setupStyle() {
      this.setBackground(new Color(231, 238, 243));

      this.setBorder(null);
      // Not opaque, so the parent's background shows through instead of the color set above.
      this.setOpaque(false);
      this.setEditable(false);
      this.setLineWrap(true);
      this.setWrapStyleWord(true);
   }
}
