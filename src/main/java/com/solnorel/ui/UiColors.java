package com.solnorel.ui;

import java.awt.Color;

/**
 * The colours shared by the windows of the application. Some colours are
 * known under more than one name.
 */
public class UiColors {

   // borders of panels, frames and side bars
   public static final Color BORDER_COLOR = new Color(127, 157, 185);
   public static final Color borderColor = BORDER_COLOR;
   public static final Color panelBorderColor = BORDER_COLOR;
   public static final Color frameBorderColor = BORDER_COLOR;
   public static final Color SIDEBAR_BORDER = BORDER_COLOR;

   // table and panel headers
   public static final Color HEADER_BACKGROUND = new Color(235, 241, 250);
   public static final Color headerBackground = HEADER_BACKGROUND;

   // background of warnings, e.g. a weak or mistyped password
   public static final Color WARNING_BACKGROUND = new Color(255, 255, 225);

   // hints and notes under the settings
   public static final Color hintColor = Color.GRAY;
   public static final Color noteColor = Color.GRAY;

   // selected rows of lists, tables and trees, with and without the focus
   public static final Color SELECTED_FOCUSED_BACKGROUND = new Color(49, 106, 197);
   public static final Color SELECTED_FOCUSED_FOREGROUND = Color.WHITE;
   public static final Color SELECTED_UNFOCUSED_BACKGROUND = new Color(212, 208, 200);
   public static final Color SELECTED_UNFOCUSED_FOREGROUND = Color.BLACK;
}
