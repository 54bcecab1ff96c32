/*
 * Pairs a digest string with a length in an object that cannot change after construction; toString
 * prints both.
 */
package com.solnorel.application.longcube.localbackup.storage;

public class DigestInfo {
    private String digest = null;
    /**
     * The -1 default is always replaced, because the only constructor sets this field.
     */
    private long length = -1;
    public DigestInfo(String value, long len) {
        this.digest = value;
        this.length = len;
    }
    public String getDigest() {
        return this.digest;
    }
    public long getLength() {
        return this.length;
    }
    public String toString() {
        return "Digest: " + this.digest + " Length: " + this.length;
    }
}
