package com.solnorel.application.longcube.mediacenter.webserver.servlet.mobile;

import com.solnorel.application.longcube.mediacenter.MediaCenterMain;
import com.solnorel.util.Clock;

/**
 * Marks the computer as in use by a phone for as long as a request runs: it keeps
 * MediaCenterMain.activeTimestamp fresh, by which PcAwakeRunnable keeps the computer awake.
 */
public class ActiveThread extends Thread {

    private volatile boolean status = true;

    public ActiveThread() {
        super();
        this.setName("Active thread");
        this.setDaemon(true);
    }

    /**
     * @param status false ends the thread at once.
     */
    public void setStatus(boolean status) {
        this.status = status;
        this.interrupt();
    }

    @Override
    public void run() {
        while (status) {
            MediaCenterMain.activeTimestamp = Clock.now();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
    }
}
