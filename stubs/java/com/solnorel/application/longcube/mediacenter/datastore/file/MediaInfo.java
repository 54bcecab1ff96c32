package com.solnorel.application.longcube.mediacenter.datastore.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for MediaInfo, the Java wrapper of the native MediaInfo library that ThumbnailGenerator
 * reads a video's rotation with. This one asks Debian's mediainfo command (package mediainfo) for the
 * value, e.g. mediainfo --Inform="Video;%Rotation%\n" FILE gives "90.000". Like the library it answers
 * an empty string for a value it cannot give (no such stream or field, or no mediainfo command).
 */
public class MediaInfo {

    public enum StreamKind {
        Video
    }

    public enum InfoKind {
        Name, Text
    }

    private File file;

    public void open(File file) {
        this.file = file;
    }

    /**
     * @param infoKind Text gives the value (the only kind the command line gives).
     * @param searchKind Name: the parameter is a field name.
     */
    public String get(StreamKind streamKind, int streamNumber, String parameter, InfoKind infoKind, InfoKind searchKind) {
        if (file == null) {
            return "";
        }
        try {
            Process process = new ProcessBuilder("mediainfo", "--Inform=" + streamKind + ";%" + parameter + "%\\n",
                    file.getAbsolutePath()).redirectErrorStream(true).start();
            String[] lines = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n");
            if (process.waitFor() != 0 || streamNumber >= lines.length) {
                return "";
            }
            return lines[streamNumber].trim();
        } catch (IOException | InterruptedException e) {
            return "";
        }
    }

    public void close() {
        file = null;
    }
}
