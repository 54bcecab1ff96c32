package com.solnorel.application.longcube.mediacenter.model.request;

import java.util.List;

public class GetFileNameListRequest extends BaseRequest {

    // Defaults for what the phone leaves out: the first page of the newest files of every type.
    private int page_number = 1;
    private int items_per_page = 100;
    private String sort_direction = "DESC";
    private List<String> file_type;

    /**
     * @return the page, starting from 1.
     */
    public int getPage_number() {
        return page_number;
    }

    public int getItems_per_page() {
        return items_per_page;
    }

    /**
     * @return "ASC" or "DESC".
     */
    public String getSort_direction() {
        return sort_direction;
    }

    public List<String> getFile_type() {
        return file_type;
    }
}
