package com.solnorel.util;

import java.io.Closeable;
import java.io.IOException;

/** Stream helpers. */
public class IoUtil {

    /** Closes a stream or reader if there is one, ignoring a failure to close. */
    public static void close(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            // nothing more can be done with a stream that will not close
        }
    }
}
