/*
 * Entry point for the diff tool. main schedules a task on the Swing event thread that optionally
 * applies a default font named in the message bundle and then switches to the system look and
 * feel. Finally it constructs DiffMain, whose constructor creates the diff window, centers it and
 * shows it. A single JFileChooser is created lazily and shared through a static field.
 */
package com.solnorel.application.longcube.diff;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.util.Enumeration;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

public class DiffMain {
  /**
   * Left false, so the window is validated at its preset size rather than packed.
   */
  boolean packFrame = false;
  static JFileChooser fileChooser = null;

  /* Main diff window */
  public DiffMain() {
    DiffWindow frame = new DiffWindow();

    // Validate frames that have preset sizes
    // Pack frames that have useful preferred size info, e.g. from their layout
    if (packFrame) {
      frame.pack();
    }
    else {
      frame.validate();
    }

    //Center the window
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension windowSize = frame.getSize();
    // getSize returns a copy, so clamping only affects the position. For example, a 1000 by 700
    // window on a 1280 by 800 screen is placed at (140, 50).
    if (windowSize.height > screenSize.height) {
      windowSize.height = screenSize.height;
    }
    if (windowSize.width > screenSize.width) {
      windowSize.width = screenSize.width;
    }
    frame.setLocation( (screenSize.width - windowSize.width) / 2,
                      (screenSize.height - windowSize.height) / 2);
    frame.setVisible(true);
  }

  /** Single shared FileChooser */
  public static JFileChooser getFileChooser() {
    if (fileChooser == null) {
      fileChooser = new JFileChooser();
    }
    return fileChooser;
  }

  public static void setDefaultFont(Font font) {
    FontUIResource fres = new FontUIResource(font);
    for (Enumeration keys = UIManager.getDefaults().keys(); keys.hasMoreElements(); ) {
      Object key = keys.nextElement();
      Object value = UIManager.get(key);
      if (value instanceof FontUIResource) {
        UIManager.put(key, fres);
      }
    }
  }

  public static boolean isFontAvailable(String fontName) {
    boolean fontExist = false;
    GraphicsEnvironment ge =
        GraphicsEnvironment.getLocalGraphicsEnvironment();
    String fontnames[] = ge.getAvailableFontFamilyNames();
    for (int i = 0; i < fontnames.length; i++) {
      String currentFont = fontnames[i];
      if (currentFont.equals(fontName)) {
        fontExist = true;
        break;
      }
    }
    return fontExist;
  }

  public static void main(String[] args) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // Set default font, font name, and font size
        if (com.solnorel.application.longcube.Messages.getMessage("set_default_font")
            .equalsIgnoreCase("true")) {
          String fontName = com.solnorel.application.longcube.
              Messages.getMessage("default_font_name");
          if (!isFontAvailable(fontName)) {
            fontName = "Dialog";
          }
          // The size stays 11 when the key is missing or not a number, since a missing key yields
          // a single space, which fails to parse.
          int fontSize = 11;
          try {
            fontSize = Integer.parseInt(com.solnorel.application.longcube.
                                        Messages.
                                        getMessage("default_font_size"));
          }
          catch (NumberFormatException ex) {}

          // Dialog at size 11 passes this check, but any size of 10 or less leaves the
          // look-and-feel fonts unchanged.
          if (fontName.length() > 2 && fontSize > 10) {
            setDefaultFont(new Font(fontName, Font.PLAIN, fontSize));
          }
        }
        // Set System Look&Feel
        try {
          // A failure here is only printed, and the window still opens with the current look and
          // feel.
          UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception exc) {
          exc.printStackTrace();
        }
        //Window
        new DiffMain();
      }

    });
  }
}
