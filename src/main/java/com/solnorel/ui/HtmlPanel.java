package com.solnorel.ui;

import java.awt.BorderLayout;
import java.net.URL;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.HyperlinkEvent;

public class HtmlPanel extends JPanel
{
   /**
    * Maps lowercased link names to LinkHandler instances. A later registration under the same name
    * replaces the earlier one.
    */
   private HashMap handlers = new HashMap();

   BorderLayout layout = new BorderLayout();
   JLabel iconLabel = new JLabel();
   Border contentBorder;
   JScrollPane scrollPane = new JScrollPane();
   JEditorPane editor = new JEditorPane();
   Border emptyBorder;
   Border spareBorder;
   /**
    * padding is the empty border around the icon; gap is the BorderLayout spacing between the icon
    * and the text area.
    */
   int padding = 3;
   int gap = 5;
   private String toolTip = null;

   public HtmlPanel()
   {
      try
      {
         initComponents();
      } catch (Exception ex)
      {
         ex.printStackTrace();
      }
   }

   public HtmlPanel(int padding, int gap)
   {
      // These are assigned before initComponents because it reads both when it builds the icon
      // border and the layout gaps.
      this.padding = padding;
      this.gap = gap;
      try
      {
         initComponents();
      } catch (Exception ex)
      {
         ex.printStackTrace();
      }
   }

   private void initComponents() throws Exception
   {
      contentBorder = BorderFactory.createEmptyBorder(padding, padding, padding, padding);
      emptyBorder = BorderFactory.createEmptyBorder();
      spareBorder = BorderFactory.createEmptyBorder();
      this.setLayout(layout);
      iconLabel.setBorder(contentBorder);
      iconLabel.setVerticalAlignment(SwingConstants.TOP);
      editor.setContentType("text/html");
      editor.setEditable(false);
      editor.setOpaque(false);
      editor.addHyperlinkListener(new HtmlLinkListener(this));
      editor.setBorder(emptyBorder);
      editor.setOpaque(false);
      // The editor, scroll pane, viewport and panel are all made non-opaque, so whatever lies
      // behind the panel shows through the HTML.
      scrollPane.setBorder(emptyBorder);
      scrollPane.setOpaque(false);
      scrollPane.getViewport().setOpaque(false);
      this.setOpaque(false);
      layout.setHgap(gap);
      layout.setVgap(gap);
      add(scrollPane, BorderLayout.CENTER);
      scrollPane.getViewport().add(editor, null);
      // Makes the HTML use the component's own font and foreground as its defaults.
      editor.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);
   }

   void onHyperlink(HyperlinkEvent e)
   {
      // Only activations count, not hover enter or exit events, and nothing runs while the editor
      // is disabled.
      if (editor.isEnabled() && e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
      {
         String key = toKey(e.getURL());
         if (key != null && handlers.containsKey(key))
         {
            LinkHandler handler = (LinkHandler) handlers.get(key);
            // A null handler registered under a key passes containsKey but is skipped here.
            if (handler != null)
               handler.performAction();
         }
      }
   }

   private String toKey(URL u)
   {
      if (u == null)
         return null;

      String spec = u.toString();
      if (spec == null || spec.length() <= 6)
         return null;

      String lower = spec.toLowerCase();
      if (lower.startsWith("http://"))
         return lower.substring(7);
      else
         return null;
   }

   /**
    * Only the child components are toggled and the superclass is not called. Link clicks stop
    * through the editor check in onHyperlink.
    */
   public void setEnabled(boolean enabled)
   {
      iconLabel.setEnabled(enabled);
      scrollPane.setEnabled(enabled);
      editor.setEnabled(enabled);
   }

   public void setHtml(String html)
   {
      // Resetting the caret scrolls the view back to the top of the new content.
      editor.setText("<html>" + html + "</html>");
      editor.setCaretPosition(0);
   }

   public void registerHandler(String key, LinkHandler handler)
   {
      // Lowercasing here matches the lowercasing in toKey, which makes lookup case-insensitive. A
      // null key would throw.
      handlers.put(key.toLowerCase(), handler);
   }

   public void setLeadingIcon(Icon image)
   {
      iconLabel.setIcon(image);
      // A non-null icon adds the label on the west side and reapplies the stored tooltip; null
      // removes the label. Calling invalidate and validate relays out the panel at once.
      if (image != null)
      {
         add(iconLabel, BorderLayout.WEST);
         iconLabel.setToolTipText(toolTip);
      }
      else
         remove(iconLabel);

      invalidate();
      validate();
   }

   public void setLeadingIconAt(Icon image, String location)
   {
      iconLabel.setIcon(image);
      if (image != null)
      {
         // location is a BorderLayout constraint string such as BorderLayout.NORTH.
         add(iconLabel, location);
         iconLabel.setToolTipText(toolTip);
      }
      else
         remove(iconLabel);

      invalidate();
      validate();
   }

   public void setToolTipText(String text)
   {
      // The superclass is not called, so the panel itself shows no tooltip. The text is stored so
      // that an icon added later also receives it.
      toolTip = text;
      if (iconLabel != null)
         iconLabel.setToolTipText(toolTip);

      editor.setToolTipText(toolTip);
   }

   public interface LinkHandler
   {
      void performAction();
   }
}
