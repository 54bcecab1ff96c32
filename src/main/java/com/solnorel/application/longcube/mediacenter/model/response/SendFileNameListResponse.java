package com.solnorel.application.longcube.mediacenter.model.response;

import java.util.Set;

public class SendFileNameListResponse extends BaseResponse {

    // The digests of the files the phone should upload.
    private Set<String> files;

    public void setFiles(Set<String> files) {
        this.files = files;
    }
}
