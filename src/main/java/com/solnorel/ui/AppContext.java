package com.solnorel.ui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;

import javax.swing.JFileChooser;

/**
 * What the windows of an application share: one file chooser, which gives
 * the system's names and icons of files and its file system view; the tinting
 * of icons; and the placing and raising of windows.
 */
public class AppContext {

   private static JFileChooser fileChooser = null;

   public static synchronized JFileChooser getFileChooser() {
      if (fileChooser == null)
         fileChooser = new JFileChooser();
      return fileChooser;
   }

   //-------------------------------------------------------------------------
   /**
    * Returns a copy of the image whose red, green and blue values are each
    * multiplied by a scale and raised by an offset (c * scale + offset); the
    * transparency is kept. E.g. 0.5 and 127 fade an icon towards white.
    */
   public static Image tintWithOffset(Image image, double red, double green, double blue,
         int redOffset, int greenOffset, int blueOffset) {
      BufferedImage source = new BufferedImage(image.getWidth(null), image.getHeight(null),
            BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = source.createGraphics();
      g.drawImage(image, 0, 0, null);
      g.dispose();
      RescaleOp op = new RescaleOp(
            new float[] { (float) red, (float) green, (float) blue, 1f },
            new float[] { redOffset, greenOffset, blueOffset, 0f }, null);
      return op.filter(source, null);
   }

   public static Image tintImage(Image image, double red, double green, double blue,
         int redOffset, int greenOffset, int blueOffset) {
      return tintWithOffset(image, red, green, blue, redOffset, greenOffset, blueOffset);
   }

   /**
    * Returns a copy of the image with its red, green and blue values scaled.
    */
   public static Image tint(Image image, double red, double green, double blue) {
      return tintWithOffset(image, red, green, blue, 0, 0, 0);
   }

   public static Image tintImage(Image image, double red, double green, double blue) {
      return tint(image, red, green, blue);
   }

   //-------------------------------------------------------------------------
   /**
    * Places a window, at its preferred size, in the middle of the screen.
    */
   public static void positionWindow(Window window) {
      Dimension size = window.getPreferredSize();
      Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
      window.setLocation(screen.x + (screen.width - size.width) / 2,
            screen.y + (screen.height - size.height) / 2);
   }

   /**
    * Shows a window, restores it if it is minimised, and brings it in front
    * of the other windows.
    */
   public static void bringToFront(Window window) {
      if (window instanceof Frame && ((Frame) window).getState() == Frame.ICONIFIED)
         ((Frame) window).setState(Frame.NORMAL);
      window.setVisible(true);
      window.setAlwaysOnTop(true);
      window.toFront();
      window.setAlwaysOnTop(false);
   }

}
