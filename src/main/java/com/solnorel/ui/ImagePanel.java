/*
 * Paints a background image behind the panel's children. The image can be stretched to the area
 * inside the margins, drawn once at an alignment, tiled over the whole area, tiled as a horizontal
 * strip, or tiled as a vertical column with optional cap images at its ends. The setters only
 * store values; paintComponent reads them on each repaint. The tiling styles cache a TexturePaint
 * built from a copy of the image. The cache is rebuilt when the style or the tile anchor changes,
 * and setImage clears it.
 */
package com.solnorel.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class ImagePanel extends JPanel
{

   /**
    * Any value other than tile, stretch, horizontal tile or vertical tile falls through to the
    * fixed branch, which draws the image once.
    */
   public static final int STYLE_FIXED = 0;
   public static final int STYLE_TILE = 1;
   public static final int STYLE_STRETCH = 2;
   public static final int STYLE_TILE_HORIZONTAL = 3;
   public static final int STYLE_TILE_VERTICAL = 4;

   /**
    * Vertical and horizontal alignment share this set of constants, and ALIGN_MIDDLE serves both
    * axes.
    */
   public static final int ALIGN_TOP = 0;
   public static final int ALIGN_MIDDLE = 1;
   public static final int ALIGN_BOTTOM = 2;
   public static final int ALIGN_LEFT = 3;
   public static final int ALIGN_RIGHT = 4;

   int verticalAlign = ALIGN_TOP;
   int horizontalAlign = ALIGN_LEFT;
   Image image = null;
   Image topImage = null;
   Image bottomImage = null;
   /**
    * The default style is stretch, but the alignment constructor forces fixed.
    */
   int style = ImagePanel.STYLE_STRETCH;
   /**
    * Margins are in pixels and inset the painted area from each panel edge.
    */
   int topMargin = 0;
   int leftMargin = 0;
   int bottomMargin = 0;
   int rightMargin = 0;
   /**
    * Cached tile paint. Null means it is rebuilt on the next tiled paint.
    */
   TexturePaint texturePaint = null;
   /**
    * Style the cached texture was built for. A mismatch with style forces a rebuild, which is how
    * a call to setStyle takes effect on the cache.
    */
   int paintedStyle = style;
   /**
    * Only the horizontal-strip style reads this. It paints the panel background above and below
    * the strip.
    */
   boolean fillBackground = false;

   public ImagePanel()
   {
   }

   public ImagePanel(Image image)
   {
      this.image = image;
   }

   public ImagePanel(Image image, int style)
   {
      this.image = image;
      this.style = style;
   }

   /**
    * Selects the fixed style, so the image is drawn once at the given alignments.
    */
   public ImagePanel(Image image, int verticalAlign, int horizontalAlign)
   {
      this.style = ImagePanel.STYLE_FIXED;
      this.image = image;
      this.verticalAlign = verticalAlign;
      this.horizontalAlign = horizontalAlign;
   }

   public void paintComponent(Graphics g)
   {
      super.paintComponent(g);

      // With no image, only the normal background from super.paintComponent is painted.
      if (image != null)
      {
         Graphics2D g2d = (Graphics2D) g;

         // Whole-area tiling: the texture is anchored at the origin and fills the rectangle inside
         // the four margins.
         if (style == STYLE_TILE)
         {
            Rectangle destRect = new Rectangle(leftMargin, topMargin,
                  getSize().width - leftMargin - rightMargin,
                  getSize().height - topMargin - bottomMargin);

            // The texture is rebuilt only when it is missing or was built for another style, which
            // avoids copying the image on every repaint.
            if (texturePaint == null || style != paintedStyle)
            {
               // The image is copied into a premultiplied ARGB buffer because TexturePaint needs a
               // BufferedImage.
               BufferedImage bufferedImage = new BufferedImage(
                     image.getWidth(this), image.getHeight(this),
                     BufferedImage.TYPE_INT_ARGB_PRE);
               bufferedImage.createGraphics().drawImage(image, 0, 0, this);
               texturePaint = new TexturePaint(bufferedImage, new Rectangle(0, 0,
                     image.getWidth(this), image.getHeight(this)));
               paintedStyle = style;
            }
            g2d.setPaint(texturePaint);
            g2d.fill(destRect);
         }
         else if (style == STYLE_TILE_HORIZONTAL)
         {
            // hpos is never changed, so the strip starts at the left margin.
            int hpos = 0;
            int vpos = 0;

            // There is no default case, so an unknown value leaves vpos at 0. Example for middle:
            // panel height 100 and image height 20 give vpos (100-20)/2 = 40.
            switch (verticalAlign)
            {
               case ALIGN_TOP:
                  vpos = topMargin;
                  break;
               case ALIGN_MIDDLE:
                  vpos = (getSize().height - image.getHeight(this)) / 2;
                  break;
               case ALIGN_BOTTOM:
                  vpos = getSize().height - image.getHeight(this) - bottomMargin;
                  break;
            }

            // The anchor's y must equal vpos so the tile rows line up with the strip. A resize
            // that moves the strip forces a rebuild.
            if (texturePaint == null || style != paintedStyle
                  || texturePaint.getAnchorRect().getY() != vpos)
            {
               BufferedImage bufferedImage = new BufferedImage(
                     image.getWidth(this), image.getHeight(this),
                     BufferedImage.TYPE_INT_ARGB_PRE);
               bufferedImage.createGraphics().drawImage(image, 0, 0, this);
               texturePaint = new TexturePaint(bufferedImage, new Rectangle(0, vpos,
                     image.getWidth(this), image.getHeight(this)));
               paintedStyle = style;
            }
            g2d.setPaint(texturePaint);
            // The strip is exactly one image tall and spans the width between the side margins.
            g2d.fill(new Rectangle(hpos + leftMargin, vpos,
                  getSize().width - leftMargin - rightMargin,
                  image.getHeight(this)));

            // With middle alignment and the numbers above, gap is 40, so y 0 to 40 and y 60 to 100
            // are filled. The top case fills from y equal to the image height down to the bottom.
            if (fillBackground)
            {
               g2d.setColor(getBackground());
               switch (verticalAlign)
               {
                  case ALIGN_TOP:
                     g2d.fillRect(0, image.getHeight(this), getSize().width,
                           getSize().height - image.getHeight(this));
                     break;
                  case ALIGN_MIDDLE:
                     int gap = (getSize().height - image.getHeight(this)) / 2;
                     g2d.fillRect(0, 0, getSize().width, gap);
                     g2d.fillRect(0, gap + image.getHeight(this),
                           getSize().width,
                           getSize().height - gap - image.getHeight(this));
                     break;
                  case ALIGN_BOTTOM:
                     g2d.fillRect(0, 0, getSize().width,
                           getSize().height - image.getHeight(this));
                     break;
               }
            }
         }
         else if (style == STYLE_TILE_VERTICAL)
         {
            // Vertical column: the image is tiled between optional top and bottom cap images. The
            // heights of those caps are the rulers.
            int hpos = 0;
            int vpos = 0;
            int topRuler = 0;
            int bottomRuler = 0;

            // There is no default case here either, so an unknown value keeps hpos at 0. Example
            // for right: width 300, image width 40 and right margin 5 give hpos 255.
            switch (horizontalAlign)
            {
               case ALIGN_LEFT:
                  hpos = leftMargin;
                  break;
               case ALIGN_MIDDLE:
                  hpos = (getSize().width - image.getWidth(this)) / 2;
                  break;
               case ALIGN_RIGHT:
                  hpos = getSize().width - image.getWidth(this) - rightMargin;
                  break;
            }

            if (topImage != null)
               topRuler = topImage.getHeight(this);

            if (bottomImage != null)
               bottomRuler = bottomImage.getHeight(this);

            // Anchoring at (hpos, topRuler) lines the tiles up with the column's left edge and
            // with the bottom of the top cap. A change in either value forces a rebuild.
            if (texturePaint == null || style != paintedStyle
                  || texturePaint.getAnchorRect().getX() != hpos
                  || texturePaint.getAnchorRect().getY() != topRuler)
            {
               BufferedImage bufferedImage = new BufferedImage(
                     image.getWidth(this), image.getHeight(this),
                     BufferedImage.TYPE_INT_ARGB_PRE);
               bufferedImage.createGraphics().drawImage(image, 0, 0, this);
               texturePaint = new TexturePaint(bufferedImage, new Rectangle(hpos, topRuler,
                     image.getWidth(this), image.getHeight(this)));
               paintedStyle = style;
            }

            g2d.setPaint(texturePaint);
            // Example: panel height 200, top cap 30, bottom cap 20 and zero margins give a column
            // that starts at y 30 and is 150 tall. The bottom cap is then drawn at y 180.
            g2d.fill(new Rectangle(hpos, vpos + topRuler + topMargin,
                  image.getWidth(this),
                  getSize().height - topRuler - bottomRuler - topMargin - bottomMargin));

            // The caps are drawn after the column at the same x, with the top cap just inside the
            // top margin.
            if (topImage != null)
               g2d.drawImage(topImage, hpos, vpos + topMargin, this);
            if (bottomImage != null)
               g2d.drawImage(bottomImage, hpos,
                     getSize().height - bottomRuler - bottomMargin, this);
         }
         else if (style == STYLE_STRETCH)
            g2d.drawImage(image, leftMargin, topMargin,
                  getSize().width - leftMargin - rightMargin,
                  getSize().height - topMargin - bottomMargin, this);
         else
         {
            // Fixed style, and any unrecognized style, draws the image once and unscaled. Here
            // unknown alignment values fall back to the margins.
            int hpos = 0;
            int vpos = 0;

            switch (horizontalAlign)
            {
               case ALIGN_LEFT:
                  hpos = leftMargin;
                  break;
               case ALIGN_MIDDLE:
                  // Centering ignores the margins: width 300 and image width 100 give hpos 100.
                  hpos = (getSize().width - image.getWidth(this)) / 2;
                  break;
               case ALIGN_RIGHT:
                  hpos = getSize().width - image.getWidth(this) - rightMargin;
                  break;
               default:
                  hpos = leftMargin;
                  break;
            }

            switch (verticalAlign)
            {
               case ALIGN_TOP:
                  vpos = topMargin;
                  break;
               case ALIGN_MIDDLE:
                  vpos = (getSize().height - image.getHeight(this)) / 2;
                  break;
               case ALIGN_BOTTOM:
                  vpos = getSize().height - image.getHeight(this) - bottomMargin;
                  break;
               default:
                  vpos = topMargin;
                  break;
            }

            g2d.drawImage(image, hpos, vpos, this);
         }

      }
   }

   /**
    * Clears the cached texture so the tiled styles copy the new image on the next paint.
    */
   public void setImage(Image image)
   {
      this.image = image;
      this.texturePaint = null;
   }  

   /**
    * Cap images affect only the vertical-tile style.
    */
   public void setTopImage(Image image)
   {
      this.topImage = image;
   }

   public void setBottomImage(Image image)
   {
      this.bottomImage = image;
   }

   public void setVerticalAlign(int verticalAlign)
   {
      this.verticalAlign = verticalAlign;
   }

   public void setHorizontalAlign(int horizontalAlign)
   {
      this.horizontalAlign = horizontalAlign;
   }

   public void setStyle(int style)
   {
      this.style = style;
   }

   public void setTopMargin(int topMargin)
   {
      this.topMargin = topMargin;
   }

   public void setBottomMargin(int bottomMargin)
   {
      this.bottomMargin = bottomMargin;
   }

   public void setLeftMargin(int leftMargin)
   {
      this.leftMargin = leftMargin;
   }

   public void setRightMargin(int rightMargin)
   {
      this.rightMargin = rightMargin;
   }

   public void setFillBackground(boolean fillBackground)
   {
      this.fillBackground = fillBackground;
   }
}
