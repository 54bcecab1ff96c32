package com.solnorel.util;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.util.ArrayList;

/**
 * Watches the mouse pointer so that long tasks can hold back while the user works: listeners hear
 * onMouseDown when the pointer starts moving and onMouseUp once it has been still for a while.
 */
public class MouseDetector extends Thread {

    private static final long POLL_MILLIS = 250;

    private static final long QUIET_MILLIS = 3000;

    private final ArrayList listeners = new ArrayList();

    private volatile boolean running = true;

    public MouseDetector() {
        super("MouseDetector");
        setDaemon(true);
    }

    public synchronized void addListener(Cancellable listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(Cancellable listener) {
        listeners.remove(listener);
    }

    /** Stops watching; the thread ends within one poll. */
    public void shutdown() {
        running = false;
        interrupt();
    }

    public void run() {
        Point last = null;
        long lastMove = 0;
        boolean active = false;
        while (running) {
            PointerInfo info = MouseInfo.getPointerInfo();
            Point now = info == null ? null : info.getLocation();
            long time = System.currentTimeMillis();
            if (now != null && last != null && !now.equals(last)) {
                lastMove = time;
                if (!active) {
                    active = true;
                    notifyListeners(true);
                }
            } else if (active && time - lastMove >= QUIET_MILLIS) {
                active = false;
                notifyListeners(false);
            }
            last = now;
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                // shutdown() ends the loop
            }
        }
    }

    private void notifyListeners(boolean down) {
        Object[] targets;
        synchronized (this) {
            targets = listeners.toArray();
        }
        for (int i = 0; i < targets.length; i++) {
            if (down) {
                ((Cancellable) targets[i]).onMouseDown();
            } else {
                ((Cancellable) targets[i]).onMouseUp();
            }
        }
    }
}
