/*
 * Checks a token on each mobile GET and POST before handing the request to a subclass action. A
 * request passes when its x-token header equals the SHA-256 hex of the device's access token plus
 * its x-timestamp header, and that timestamp is under ten seconds old. A failed check gets a 601
 * error body instead. A passing request gets a new token and timestamp in its response headers and
 * runs between initProcess and destroyProcess, which count the requests in flight under the
 * servlet's lock. An ActiveThread is started and later stopped by those two calls.
 */
package com.solnorel.application.longcube.mediacenter.webserver.servlet.mobile;

import com.solnorel.application.longcube.AppConfig;
import com.solnorel.application.longcube.mediacenter.MediaCenterMain;
import com.solnorel.application.longcube.mediacenter.datastore.device.Device;
import com.solnorel.application.longcube.mediacenter.datastore.user.User;
import com.solnorel.application.longcube.mediacenter.model.response.BaseResponse;
import com.solnorel.application.longcube.mediacenter.web.WebClient;
import com.solnorel.application.longcube.mediacenter.webserver.servlet.BaseHttpServlet;
import com.solnorel.util.Clock;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;

public abstract class MobileBaseHttpServlet extends BaseHttpServlet {

    private ActiveThread activeThread = null;
    /**
     * Number of requests between initProcess and destroyProcess. Only when it falls back to zero
     * is the thread stopped.
     */
    private int activeCount = 0;
    private volatile boolean running = true;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        if (verifyToken(req)) {
            setToken(req, resp);

            // The finally below makes the count drop even when the action throws, so the thread
            // can still be stopped.
            initProcess();

            try {
                doGetAction(req, resp);
            } finally {
                destroyProcess();
            }
            return;
        }
        // The action is skipped and no token headers are set.
        setResponseBody(resp, new BaseResponse("601", "Invalid token.").GetJson());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        if (verifyToken(req)) {
            setToken(req, resp);

            initProcess();

            try {
                doPostAction(req, resp);
            } finally {
                destroyProcess();
            }
            return;
        }
        setResponseBody(resp, new BaseResponse("601", "Invalid token.").GetJson());
    }

    public synchronized void initProcess() {
        logger.error("before..");
        activeCount++;
        // A thread starts only when none is running and the shared timestamp is over a minute old.
        // For example, with activeTimestamp 0 and now 70000, 70000 > 60000, so one starts. Later
        // requests while it runs only raise the count.
        if (activeThread == null && Clock.now() - MediaCenterMain.activeTimestamp > 60000) {
            activeThread = new ActiveThread();
            activeThread.start();
        }
    }

    public synchronized void destroyProcess() {
        activeCount--;
        if (activeCount == 0 && activeThread != null) {
            try {
                logger.error("after..");
                // Stops the thread and waits for it while holding the lock, so a concurrent
                // initProcess blocks until it has ended.
                activeThread.setStatus(false);
                activeThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                logger.error(Throwables.getStackTraceAsString(ex));
            }
            // Cleared even when join throws, so a later initProcess can start a fresh thread.
            activeThread = null;
        }
    }

    protected abstract void doGetAction(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException;

    protected abstract void doPostAction(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException;

    protected boolean verifyToken(HttpServletRequest req) {
        // A missing or non-numeric id header makes parseLong throw NumberFormatException out of
        // doGet or doPost.
        Device device = MediaCenterMain.getDeviceStore().getDevice(Long.parseLong(req.getHeader("x-device-id")));
        if (device == null) {
            WebClient client = new WebClient();
            User user = MediaCenterMain.getUserStore().getUser(Long.parseLong(req.getHeader("x-user-id")));
            if (user != null) {
                // The returned list is not kept. The store is read again below.
                client.getDeviceList(user.getComputerID(), user.getAccessToken(), AppConfig.getBuildNumber()).getDevice();
            }
        }

        device = MediaCenterMain.getDeviceStore().getDevice(Long.parseLong(req.getHeader("x-device-id")));
        if (device != null && device.getDeviceID() > 0) {
            // The hash input is the access token joined to the raw timestamp header text.
            String token = DigestUtils.sha256Hex(device.getAccessToken() + req.getHeader("x-timestamp"));
            long timeDelta = 10000;
            // Both the token bytes and the age must pass. With now 50000, a timestamp must exceed
            // 40000, so a future timestamp also passes.
            return MessageDigest.isEqual(
                    req.getHeader("x-token").getBytes(StandardCharsets.UTF_8),
                    token.getBytes(StandardCharsets.UTF_8))
                    && Clock.now() - timeDelta < Long.parseLong(req.getHeader("x-timestamp"));//  time out
        } else {
            return false;
        }
    }

    protected void setToken(HttpServletRequest req, HttpServletResponse resp) {
        String currentTimestamp = String.valueOf(Clock.now());
        User user = MediaCenterMain.getUserStore().getUser(Long.parseLong(req.getHeader("x-user-id")));
        // The reply token uses the user's access token rather than the device's, and the server's
        // current time.
        String token = DigestUtils.sha256Hex(user.getAccessToken() + currentTimestamp);
        resp.setHeader("x-token", token);
        resp.setHeader("x-timestamp", currentTimestamp);
    }
}
