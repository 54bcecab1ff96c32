/*
 * Names a file to download and whether the thumbnail is wanted; both are private Strings that Gson
 * still writes under these exact field names.
 */
package com.solnorel.application.longcube.mediacenter.model.request;

public class DownloadFileRequest extends BaseRequest {

    private String fileId;
    private String is_thumbnail;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getIs_thumbnail() {
        return is_thumbnail;
    }

    public void setIs_thumbnail(String is_thumbnail) {
        this.is_thumbnail = is_thumbnail;
    }

}
