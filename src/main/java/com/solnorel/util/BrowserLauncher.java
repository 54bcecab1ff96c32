package com.solnorel.util;

import java.awt.Desktop;
import java.net.URI;

/** Opens web pages in the user's browser. */
public class BrowserLauncher {

    /** Opens the page; a failure is printed, as there is nothing else to do about it. */
    public static void openUrl(String url) {
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
