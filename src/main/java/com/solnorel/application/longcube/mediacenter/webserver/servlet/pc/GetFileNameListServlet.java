/*
 * Answers POST on /api/pc_file_list with one page of file records as JSON, sorted by created_time.
 * The JSON body is parsed into a GetFileNameListRequest. Its page number, page size, sort
 * direction and file type drive FileStore.getFiles, and a separate count call supplies the totals
 * for paging. GET does nothing.
 */
package com.solnorel.application.longcube.mediacenter.webserver.servlet.pc;

import com.solnorel.application.longcube.mediacenter.MediaCenterMain;
import com.solnorel.application.longcube.mediacenter.datastore.file.FileObject;
import com.solnorel.application.longcube.mediacenter.datastore.file.FileStore;
import com.solnorel.application.longcube.mediacenter.model.request.GetFileNameListRequest;
import com.solnorel.application.longcube.mediacenter.model.response.GetFileNameListResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "pc_file_list", urlPatterns = {"/api/pc_file_list"})
public class GetFileNameListServlet extends PcBaseHttpServlet {

    @Override
    protected void doPostAction(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        FileStore fs = MediaCenterMain.getFileStore();

        GetFileNameListRequest request = (GetFileNameListRequest) new GetFileNameListRequest().GetObject(getRequestBody(req));
        // A body that yields no request object falls back to a fresh GetFileNameListRequest, so
        // the query runs with that class's default paging values.
        if (request == null) {
            request = new GetFileNameListRequest();
        }

        FileObject[] files = fs.getFiles(request.getPage_number(), request.getItems_per_page(),
                "created_time", request.getSort_direction(), false, request.getFile_type());

        GetFileNameListResponse response = new GetFileNameListResponse();

        // When getFiles returns null, the response carries an empty list and leaves the totals and
        // current page unset.
        if (files != null) {
            int numOfFiles = fs.getNumberOfFiles(false, request.getFile_type());

            response.setTotal_item(numOfFiles);
            // Pages round up: 25 files at 10 per page give ceil(2.5) = 3 pages. A page size of 0
            // makes the double division infinite, and the int cast turns that into
            // Integer.MAX_VALUE.
            response.setTotal_page((int) Math.ceil((double) numOfFiles / request.getItems_per_page()));
            response.setCurrent_page(request.getPage_number());
            response.setFiles(Arrays.asList(files));
        } else {
            response.setFiles(new ArrayList<FileObject>());
        }

        // Code 100 is returned whether or not any files were found.
        response.setResponse_code("100");
        response.setResponse_message("Success.");

        setResponseBody(resp, response.GetJson());
    }

    @Override
    protected void doGetAction(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    }

}
