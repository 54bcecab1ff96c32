package com.solnorel.ui;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.io.File;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.swing.ToolTipManager;

/**
 * Path label that elides middle directories to fit, keeping the file name and showing the full
 * path as a tooltip.
 */
public class PathLabel extends JLabel
{
   /**
    * Normalised path; the JLabel text is set from it only in paint.
    */
   protected String fullText = "";

   public PathLabel()
   {
      fullText = "";
      ToolTipManager.sharedInstance().registerComponent(this);
   }

   public synchronized void setText(String text)
   {
      // Forward slashes become the platform separator so paint can split on File.separator.
      if (text != null && text.length() > 0)
         fullText = text.replace('/', File.separatorChar);
      else
         fullText = "";

      // override the default behavior, which permanently sets the
      // text so it can't be truncated later
      repaint();
   }

   /**
    * Returns the text set at the last paint, possibly elided, not fullText.
    */
   public String getText()
   {
      // this is a bit stupid, but it makes the default getText()
      // work for classes that use the JLabel
      return super.getText();
   }

   public synchronized void paint(Graphics g)
   {
      // This method dynamically truncates/ellides the text when it's
      // too big to fit in the label, based on the actual font metrics
      // and the width of the label

      // Calculate the available display space...
      // ... first the raw component width
      int displayWidth = getWidth();

      // ... subtract the icon width if applicable
      if (getIcon() != null)
      {
         displayWidth -= getIcon().getIconWidth();
      }

      // ... now take borders into account
      if (getBorder() != null)
      {
         Insets bi = getBorder().getBorderInsets(this);
         displayWidth -= (bi.left + bi.right);
      }

      // Get font metrics to calculate the best fit for the text
      FontMetrics fm = getFontMetrics(getFont());
      if (fm.stringWidth(fullText) > displayWidth)
      {
         // The full text is too wide for the label, do the default truncation...
         StringTokenizer parts = new StringTokenizer(fullText, File.separator);

         // With no separator there is nothing to elide, so the full text is shown even if too wide
         // and the tooltip is left as it was.
         if (fullText.lastIndexOf((File.separator)) >= 0)
         {
            String ellideStr = "...";
            // we start with the last element of the path,
            //    because we should try to display at least that much
            String fullStr = ellideStr +
                  fullText.substring(fullText.lastIndexOf(File.separator));
            int fullWidth = fm.stringWidth(ellideStr) +
                  fm.stringWidth(fullText.substring(fullText.lastIndexOf(File.separator)));


            StringBuffer sb = new StringBuffer();

            // Leading parts are kept while they fit, and the first that does not stops the loop.
            // E.g. room 120 minus 10, base 50, parts 30, 30 and 40 keep two. A leading separator
            // is not a token, so it is dropped.
            while (parts.hasMoreTokens())
            {
               String part = parts.nextToken();

               // if this is the last part, skip it; we've included
               //  the text as the baseline "max" text
               if (parts.hasMoreTokens())
               {
                  int partWidth = fm.stringWidth(part + File.separator);

                  // We leave an additional 10px of buffer.
                  if (fullWidth + partWidth > displayWidth - 10)
                     break;
                  else
                  {
                     fullWidth += partWidth;
                     sb.append(part + File.separator);
                  }
               }
            }

            // Kept parts, then the ellipsis, then the last separator and name.
            super.setText(sb + fullStr);
            super.setToolTipText(fullText);
         }
         else
            super.setText(fullText);
      }
      else
      {
         super.setText(fullText);
         super.setToolTipText(null);
      }

      super.paint(g);
   }
}
