/*
 * Carries a list of FileObject entries; it starts empty rather than null, and getFiles returns
 * that same list, not a copy.
 */
package com.solnorel.application.longcube.mediacenter.model.request;

import com.solnorel.application.longcube.mediacenter.datastore.file.FileObject;

import java.util.ArrayList;
import java.util.List;

public class SendFileNameListRequest extends BaseRequest {

    private List<FileObject> files = new ArrayList<FileObject>();

    public List<FileObject> getFiles() {
        return files;
    }
}
