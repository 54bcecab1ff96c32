/*
 * Streams a stored file, or its thumbnail when is_thumbnail is exactly "1", back to an
 * authenticated mobile device over GET; POST does nothing. Before any bytes are sent, the device
 * named by x-device-id is looked up and a tray message carrying its name is shown.
 */
package com.solnorel.application.longcube.mediacenter.webserver.servlet.mobile;

import com.solnorel.application.longcube.mediacenter.MediaCenterLocale;
import com.solnorel.application.longcube.mediacenter.MediaCenterMain;
import com.solnorel.application.longcube.mediacenter.datastore.device.Device;
import com.solnorel.application.longcube.mediacenter.datastore.file.FileStore;
import com.solnorel.application.longcube.tray.BackupTrayManager;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "download", urlPatterns = "/api/download")
public class DownloadFileStreamServlet extends MobileBaseHttpServlet {

    @Override
    protected void doGetAction(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        logger.debug("download...");

        // doGetAction runs only after verifyToken has found this device id, so the lookup is
        // expected to succeed here.
        Device device = MediaCenterMain.getDeviceStore().getDevice(Long.parseLong(req.getHeader("x-device-id")));
        BackupTrayManager.notifyTransferMessage(device.getName() + MediaCenterLocale.getString("_is_downloading_files_from_this_computer_"));
        // The try-with-resources closes the response stream once the store call returns or throws.
        try (OutputStream outputStream = resp.getOutputStream()) {

            // These headers are set before any byte is written, so they still take effect; the
            // type is video/mp4 whatever the stored file is.
            resp.setHeader("Content-Type", "video/mp4");
            resp.setHeader("Accept-Ranges", "bytes");

            FileStore fileStore = MediaCenterMain.getFileStore();
            String fileId = req.getParameter("fileid");
            String isThumbnail = req.getParameter("is_thumbnail");

            // Any other value, including a missing parameter, sends the full file.
            if ("1".equals(isThumbnail))
                fileStore.downloadThumbnail(outputStream, fileId);
            else
                fileStore.downloadFile(outputStream, fileId);
        }
    }

    @Override
    protected void doPostAction(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

    }
}
