/*
 * Answers a POST with one page of the computer's stored files as JSON, sorted by created_time in
 * the direction the request gives. It adds the total count and page figures, then shows a tray
 * notice that the device is connected. GET does nothing.
 */
package com.solnorel.application.longcube.mediacenter.webserver.servlet.mobile;

import com.solnorel.application.longcube.mediacenter.MediaCenterLocale;
import com.solnorel.application.longcube.mediacenter.MediaCenterMain;
import com.solnorel.application.longcube.mediacenter.datastore.device.Device;
import com.solnorel.application.longcube.mediacenter.datastore.file.FileObject;
import com.solnorel.application.longcube.mediacenter.datastore.file.FileStore;
import com.solnorel.application.longcube.mediacenter.model.request.GetFileNameListRequest;
import com.solnorel.application.longcube.mediacenter.model.response.GetFileNameListResponse;
import com.solnorel.application.longcube.tray.BackupTrayManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "pc_file_list", urlPatterns = "/api/pc_file_list")
public class GetFileNameListServlet extends MobileBaseHttpServlet {

    @Override
    protected void doGetAction(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

    }

    @Override
    protected void doPostAction(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        FileStore fileStore = MediaCenterMain.getFileStore();
        // A body that does not parse yields null, and the next line falls back to a request with
        // default paging and filter values.
        GetFileNameListRequest request = (GetFileNameListRequest) new GetFileNameListRequest().GetObject(getRequestBody(req));
        if (request == null) request = new GetFileNameListRequest();
        // The same false flag and file type are passed to getNumberOfFiles below, so the totals
        // describe the same set that is being paged.
        FileObject[] fileList = fileStore.getFiles(
                request.getPage_number(),
                request.getItems_per_page(),
                "created_time",
                request.getSort_direction(),
                false,
                request.getFile_type());
        GetFileNameListResponse response = new GetFileNameListResponse();
        if (fileList != null) {
            int count = fileStore.getNumberOfFiles(false, request.getFile_type());
            response.setTotal_item(count);
            // Rounds up so a partial last page counts: 25 files at 10 per page gives 2.5, which
            // becomes 3 pages.
            response.setTotal_page((int) Math.ceil((double) count / request.getItems_per_page()));
            response.setCurrent_page(request.getPage_number());
            response.setFiles(Arrays.asList(fileList));
        } else {
            // With no list, only an empty files array is sent; the total and page fields are left
            // unset.
            response.setFiles(new ArrayList<>());
        }
        response.setResponse("100", "Success.");
        setResponseBody(resp, response.GetJson());

        // This runs after the response body has been written, so a failure here does not stop the
        // list from being sent.
        Device device = MediaCenterMain.getDeviceStore().getDevice(Long.parseLong(req.getHeader("x-device-id")));
        BackupTrayManager.showStatusNotification(device.getName() + MediaCenterLocale.getString("_is_connected_to_this_computer_"));
    }
}
