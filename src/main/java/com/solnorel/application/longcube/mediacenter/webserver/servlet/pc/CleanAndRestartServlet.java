/*
 * Handles GET on /pc/reset by clearing the MD5 store and every file record, then launching a batch
 * script through cmd, and finally replying with a short GB2312 text body; POST does nothing.
 */
package com.solnorel.application.longcube.mediacenter.webserver.servlet.pc;

import com.solnorel.application.longcube.mediacenter.MediaCenterMain;
import com.solnorel.application.longcube.mediacenter.datastore.file.FileTable;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@WebServlet(name = "reset", urlPatterns = {"/pc/reset"})
public class CleanAndRestartServlet extends PcBaseHttpServlet {

    protected Logger logger = LogManager.getLogger(this);

    @Override
    protected void doGetAction(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        logger.debug("reset");

        MediaCenterMain.getMD5Store().deleteAll();
        new FileTable().deleteAllFiles();
        try {
            // exec does not wait for the process here, and "start" opens the script separately, so
            // the response is sent without waiting for the script to finish.
            Runtime.getRuntime().exec("cmd /c start C:\\Users\\mediauser\\Desktop\\clean_online.bat");
        } catch (IOException e) {
            logger.error("clean_online.bat: " + e.getMessage()); // The local reset is done all the same.
        }

        resp.setContentType("text/html;charset=GB2312");
        setResponseBody(resp, "因为我( ) ?\nA: 蠢");

    }

    // A POST to the same URL performs no reset and writes no body.
    @Override
    protected void doPostAction(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    }
}
