/*
 * Hands out files for backup one at a time in a depth-first walk from the file system roots. The
 * constructor queues each root whose LocalBackupMain.getFileStatus is non-zero. nextFile pops the
 * head, drops entries with status 0 or an excluded path, and for a directory pushes its eligible
 * children, sorted by name, to the front. excludePath and includePath edit the exclusion set under
 * the same lock as nextFile, so a change affects later pops.
 */
package com.solnorel.application.longcube.localbackup.backup;

import com.solnorel.application.longcube.localbackup.LocalBackupMain;
import com.solnorel.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class BackupFileQueue {
    /**
     * Head at index 0; roots are queued without an exclusion check, which nextFile applies when it
     * pops them.
     */
    private ArrayList queue = new ArrayList();
    /**
     * Holds paths normalized by FileUtil.normalizePath, and lookups normalize the absolute path
     * the same way.
     */
    private HashSet excludedPaths = new HashSet();

    public BackupFileQueue() {
        File[] roots = File.listRoots();
        if (roots != null) {
            int insertIndex = 0;
            int count = roots.length;

            for(int i = 0; i < count; ++i) {
                int status = LocalBackupMain.getFileStatus(roots[i]);
                if (status != 0) {
                    this.queue.add(insertIndex++, roots[i]);
                }
            }
        }

    }

    public synchronized void excludePath(String path) {
        if (path != null) {
            path = FileUtil.normalizePath(path);
            this.excludedPaths.add(path);
        }

    }

    public synchronized void includePath(String path) {
        if (path != null) {
            path = FileUtil.normalizePath(path);
            this.excludedPaths.remove(path);
        }

    }

    /**
     * Only called from nextFile, so it runs under that method's lock.
     */
    private boolean isExcluded(File file) {
        if (file == null) {
            return false;
        } else {
            String path = file.getAbsolutePath();
            path = FileUtil.normalizePath(path);
            return this.excludedPaths.contains(path);
        }
    }

    public synchronized boolean hasPending() {
        if (this.queue.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public synchronized File nextFile() {
        File file = null;
        if (this.queue.size() > 0) {
            file = (File)((File)this.queue.get(0));
            this.queue.remove(0);

            // If the queue empties before an eligible entry turns up, null is returned and nothing
            // is pushed.
            while(file != null && (LocalBackupMain.getFileStatus(file) == 0 || this.isExcluded(file))) {
                if (this.queue.size() <= 0) {
                    return null;
                }

                file = (File)((File)this.queue.get(0));
                this.queue.remove(0);
            }

            if (file.isDirectory() && !file.isFile()) {
                File[] children = file.listFiles();
                HashMap childrenByName = new HashMap();
                if (children != null) {
                    for(int i = 0; i < children.length; ++i) {
                        childrenByName.put(children[i].getName(), children[i]);
                    }
                }

                Object[] names = childrenByName.keySet().toArray();
                if (names != null) {
                    // Natural String order puts uppercase first, so children a, B, c are queued as
                    // B, a, c.
                    Arrays.sort(names);
                    // Children go to the front of the queue in name order, so the walk is depth-first.
                    int insertIndex = 0;

                    for(int i = 0; i < names.length; ++i) {
                        File child = (File)((File)childrenByName.get(names[i]));
                        int status = LocalBackupMain.getFileStatus(child);
                        if (status != 0 && !this.isExcluded(child)) {
                            this.queue.add(insertIndex++, child);
                        }
                    }
                }
            }
        }

        return file;
    }
}
