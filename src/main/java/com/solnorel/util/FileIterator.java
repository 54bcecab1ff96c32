package com.solnorel.util;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

/** Walks all files below a folder, one at a time; folders themselves are not returned. */
public class FileIterator {

    private final Deque pending = new ArrayDeque();

    private File nextFile;

    public FileIterator(String directory) {
        pending.push(new File(directory));
    }

    public boolean hasNext() {
        while (nextFile == null && !pending.isEmpty()) {
            File f = (File) pending.pop();
            if (f.isDirectory()) {
                File[] children = f.listFiles();
                if (children != null) {
                    for (int i = children.length - 1; i >= 0; i--) {
                        pending.push(children[i]);
                    }
                }
            } else if (f.isFile()) {
                nextFile = f;
            }
        }
        return nextFile != null;
    }

    /** The next file, or null when there is none left. */
    public File next() {
        hasNext();
        File f = nextFile;
        nextFile = null;
        return f;
    }
}
