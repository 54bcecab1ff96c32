package com.solnorel.application.longcube.localbackup;

/**
 * Allow controlled content update of a component.
 *
 */
public interface Refreshable {
    /**
     * Implementations update their displayed content when asked.
     */
    void refresh2();
}
