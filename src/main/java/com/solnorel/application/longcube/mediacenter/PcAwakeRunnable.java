package com.solnorel.application.longcube.mediacenter;

import com.solnorel.util.Clock;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Robot;

/**
 * Keeps the computer awake while phones are working with it: as long as the last phone activity
 * (MediaCenterMain.activeTimestamp) is recent, it moves the mouse pointer one pixel and back, which
 * resets the system's idle timer.
 */
public class PcAwakeRunnable implements Runnable {

    private static final long CHECK_INTERVAL = 30000;
    private static final long ACTIVE_PERIOD = 60000;

    public void run() {
        Robot robot;
        try {
            robot = new Robot();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        while (true) {
            try {
                Thread.sleep(CHECK_INTERVAL);
            } catch (InterruptedException e) {
                return;
            }

            if (Clock.now() - MediaCenterMain.activeTimestamp < ACTIVE_PERIOD) {
                PointerInfo pointer = MouseInfo.getPointerInfo();
                if (pointer != null) {
                    Point location = pointer.getLocation();
                    robot.mouseMove(location.x + 1, location.y);
                    robot.mouseMove(location.x, location.y);
                }
            }
        }
    }
}
