package com.solnorel.util;

/**
 * A long task that holds back while the user works with the mouse ({@link MouseDetector}).
 * A task answers either to onMouseDown/onMouseUp or to pause/resume; each pair stands for the other.
 */
public interface Cancellable {

    /** The user is busy: slow down. */
    default void onMouseDown() {
        pause();
    }

    /** The user has left the mouse alone: go on at full speed. */
    default void onMouseUp() {
        resume();
    }

    /** Same as {@link #onMouseDown()}. */
    default void pause() {
        onMouseDown();
    }

    /** Same as {@link #onMouseUp()}. */
    default void resume() {
        onMouseUp();
    }
}
