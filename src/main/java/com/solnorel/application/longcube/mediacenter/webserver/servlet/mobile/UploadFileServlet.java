/*
 * Receives one file per POST, with its metadata in x- headers, and saves it through FileStore
 * unless MD5Store already holds the same digest and size. After a save, the digest is recorded in
 * MD5Store and a tray notice names the file. A duplicate is answered as a success without its body
 * being read. GET does nothing.
 */
package com.solnorel.application.longcube.mediacenter.webserver.servlet.mobile;

import com.solnorel.application.longcube.mediacenter.MediaCenterLocale;
import com.solnorel.application.longcube.mediacenter.MediaCenterMain;
import com.solnorel.application.longcube.mediacenter.datastore.file.FileStore;
import com.solnorel.application.longcube.mediacenter.datastore.file.MD5Store;
import com.solnorel.application.longcube.mediacenter.model.response.BaseResponse;
import com.solnorel.application.longcube.tray.BackupTrayManager;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "upload", urlPatterns = "/api/upload")
public class UploadFileServlet extends MobileBaseHttpServlet {

    @Override
    protected void doPostAction(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        logger.debug("upload...");
        // The try-with-resources closes the request stream on every path.
        try (InputStream inputStream = req.getInputStream()) {

            MD5Store md5Store = MediaCenterMain.getMD5Store();
            // Unless one of the branches below sets code 100, the response is sent exactly as
            // constructed.
            BaseResponse response = new BaseResponse();

            // The block is entered when at least one of x-md5 or x-filename is non-empty; when
            // both are empty, the unchanged response is sent.
            if (!Strings.isNullOrEmpty(req.getHeader("x-md5")) || !Strings.isNullOrEmpty(req.getHeader("x-filename"))) {
                // x-filesize must parse as a long; a duplicate is recognized by digest and size
                // together, as in the device file-list check.
                if (!md5Store.md5Exists(req.getHeader("x-md5"), Long.parseLong(req.getHeader("x-filesize")))) {
                    String fileName = getValidFileName(req.getHeader("x-filename"));
                    FileStore fileStore = MediaCenterMain.getFileStore();
                    logger.debug("File name: " + fileName);
                    logger.debug("MD5: " + req.getHeader("x-md5"));
                    // Because of the short-circuit &&, putMD5 runs only when saveFile returns
                    // true, and code 100 is set only when both return true.
                    if (fileStore.saveFile(
                            inputStream,
                            fileName,
                            req.getHeader("x-md5"),
                            Long.parseLong(req.getHeader("x-filesize")),
                            Long.parseLong(req.getHeader("x-created-time")),
                            Long.parseLong(req.getHeader("x-modified-time")),
                            Integer.parseInt(req.getHeader("x-type")),
                            Long.parseLong(req.getHeader("x-device-id")))
                            &&
                            md5Store.putMD5(req.getHeader("x-md5"), Long.parseLong(req.getHeader("x-filesize")), Long.parseLong(req.getHeader("x-device-id")))) {
                        response.setResponse("100", "Upload successfully");

                        BackupTrayManager.notifyFileSaved(fileName + MediaCenterLocale.getString("_was_saved_to_your_LongCube_folder_"));
                    }
                } else {
                    // A duplicate's body is closed without being read; the try-with-resources
                    // closes it again afterwards.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {

                        }
                    }
                    response.setResponse("100", "Upload successfully");
                }
            }

            setResponseBody(resp, response.GetJson());
        }
    }

    @Override
    protected void doGetAction(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

    }

    /**
     * Decodes the header as UTF-8 URL text, then replaces path and wildcard characters; for
     * example, "a%2Fb%3F.jpg" decodes to "a/b?.jpg" and becomes "a_b_.jpg". If decoding throws,
     * the undecoded name is used.
     */
    private String getValidFileName(String fileName) {

        try {
            fileName = URLDecoder.decode(fileName, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Each of the characters colon, backslash, slash, asterisk, double quote, question mark,
        // pipe, less-than and greater-than becomes one underscore, so the length never changes.
        String result = fileName.replaceAll("[:\\\\/*\"?|<>]", "_");
        // Since replacement keeps the length, only an empty decoded name reaches this exception.
        if (result.length() == 0) {
            throw new IllegalStateException("File Name " + fileName + " results in a empty fileName!");
        }

        return result;
    }
}
