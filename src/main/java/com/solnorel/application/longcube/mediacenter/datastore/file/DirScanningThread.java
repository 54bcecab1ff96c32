package com.solnorel.application.longcube.mediacenter.datastore.file;

import com.solnorel.application.longcube.mediacenter.MediaCenterMain;

/**
 * Brings the file index up to date with the LongCube folder at start: files added, changed or removed
 * while the Media Center was not running. DirWatch follows the folder from then on.
 */
public class DirScanningThread extends Thread {

    public DirScanningThread() {
        super();
        this.setName("Directory scanning thread");
        this.setPriority(MIN_PRIORITY);
    }

    @Override
    public void run() {
        MediaCenterMain.getFileStore().rescanDirectory(MediaCenterMain.getMediaCenterDataDirectory());
    }
}
