package com.solnorel.application.longcube.mediacenter.datastore.file;

import com.solnorel.application.longcube.mediacenter.MediaCenterMain;

/**
 * A file of the LongCube folder, as the file table keeps it and as the phones receive and send it.
 */
public class FileObject {

    private String id;
    private String fileName;
    private String relativeFilePath;
    private String digest;
    private long length;
    private long createdTime;
    private long modifiedTime;
    private String type;
    private boolean favourite;
    private long deviceID;

    public FileObject(String id, String fileName, String relativeFilePath, String digest, long length,
            long createdTime, long modifiedTime, String type, boolean favourite, long deviceID) {
        this.id = id;
        this.fileName = fileName;
        this.relativeFilePath = relativeFilePath;
        this.digest = digest;
        this.length = length;
        this.createdTime = createdTime;
        this.modifiedTime = modifiedTime;
        this.type = type;
        this.favourite = favourite;
        this.deviceID = deviceID;
    }

    /**
     * @return the path below the LongCube folder, starting with a separator.
     */
    public String getRelativeFilePath() {
        return relativeFilePath;
    }

    public String getFullFilePath() {
        return MediaCenterMain.getMediaCenterDataDirectory() + relativeFilePath;
    }

    public String getDigest() {
        return digest;
    }

    public long getLength() {
        return length;
    }

    /**
     * @return the type code: "1" photo, "2" video, ...
     */
    public String getType() {
        return type;
    }
}
