/*
 * Streams a stored file, or its thumbnail, to the client for GET on /pc/download, once
 * PcBaseHttpServlet has accepted the token cookies. The fileid parameter goes to FileStore
 * unchanged, and POST is accepted but writes nothing.
 */
package com.solnorel.application.longcube.mediacenter.webserver.servlet.pc;

import com.solnorel.application.longcube.mediacenter.MediaCenterMain;
import com.solnorel.application.longcube.mediacenter.datastore.file.FileStore;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "download", urlPatterns = {"/pc/download"})
public class DownloadFileServlet extends PcBaseHttpServlet {

    @Override
    protected void doGetAction(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        logger.debug("download...");

        // try-with-resources closes the response stream after the FileStore call, whether that
        // call returns or throws.
        try (OutputStream output = resp.getOutputStream()) {
            FileStore fs = MediaCenterMain.getFileStore();

            String id = req.getParameter("fileid");
            // Only the exact value "1" selects the thumbnail; a missing or different value
            // downloads the full file.
            if ("1".equals(req.getParameter("is_thumbnail"))) {
                fs.downloadThumbnail(output, id);
            } else {
                fs.downloadFile(output, id);
            }

        }
    }

    @Override
    protected void doPostAction(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    }
}
