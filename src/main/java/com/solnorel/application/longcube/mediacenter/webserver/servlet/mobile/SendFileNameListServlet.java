/*
 * Takes a device's list of files in a POST body and replies with the MD5 digests that MD5Store
 * does not yet hold for the given size, so the reply names only the files absent from this
 * computer. GET does nothing.
 */
package com.solnorel.application.longcube.mediacenter.webserver.servlet.mobile;

import com.solnorel.application.longcube.mediacenter.MediaCenterMain;
import com.solnorel.application.longcube.mediacenter.datastore.file.FileObject;
import com.solnorel.application.longcube.mediacenter.datastore.file.MD5Store;
import com.solnorel.application.longcube.mediacenter.model.request.SendFileNameListRequest;
import com.solnorel.application.longcube.mediacenter.model.response.SendFileNameListResponse;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "device_to_pc_file_list", urlPatterns = "/api/device_to_pc_file_list")
public class SendFileNameListServlet extends MobileBaseHttpServlet {

    @Override
    protected void doGetAction(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

    }

    @Override
    protected void doPostAction(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        SendFileNameListRequest request = (SendFileNameListRequest) new SendFileNameListRequest().GetObject(getRequestBody(req));
        SendFileNameListResponse response = new SendFileNameListResponse();

        // A set is used so that a digest repeated in the request appears only once in the reply.
        Set<String> md5Set = new HashSet<>();
        MD5Store md5Store = MediaCenterMain.getMD5Store();
        for (FileObject file : request.getFiles()) {
            // Entries with a null or empty digest are skipped, so they never appear in the reply.
            if (!Strings.isNullOrEmpty(file.getDigest())) {
                // Digest and length are checked together: a known digest sent with a different
                // length still counts as missing and is returned.
                if (!md5Store.md5Exists(file.getDigest(), file.getLength())) {
                    md5Set.add(file.getDigest());
                }
            }
        }

        response.setFiles(md5Set);
        response.setResponse("100", "Success.");
        setResponseBody(resp, response.GetJson());
    }
}
