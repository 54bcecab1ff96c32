/*
 * Setter-only holder for one page of the file list: total items and pages, the current page number
 * and that page's files. No getters are declared, and setFiles keeps the list it is given.
 */
package com.solnorel.application.longcube.mediacenter.model.response;

import com.solnorel.application.longcube.mediacenter.datastore.file.FileObject;

import java.util.List;

public class GetFileNameListResponse extends BaseResponse {

    private int total_item;
    private int total_page;
    private int current_page;
    private List<FileObject> files;

    public void setTotal_item(int total_item) {
        this.total_item = total_item;
    }

    public void setTotal_page(int total_page) {
        this.total_page = total_page;
    }

    public void setCurrent_page(int current_page) {
        this.current_page = current_page;
    }

    public void setFiles(List<FileObject> files) {
        this.files = files;
    }
}
