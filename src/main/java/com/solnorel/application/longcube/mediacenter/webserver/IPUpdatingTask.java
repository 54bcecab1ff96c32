/*
 * Timer task that reports the local IP, then schedules a fresh copy of itself to repeat.
 */
package com.solnorel.application.longcube.mediacenter.webserver;

import java.util.TimerTask;

class IPUpdatingTask extends TimerTask {

    @Override
    public void run() {

        WebServerMain.pingAndUpdateLocalIP();
        WebServerMain.timer.schedule(new IPUpdatingTask(), WebServerMain.timeout);
    }

}
