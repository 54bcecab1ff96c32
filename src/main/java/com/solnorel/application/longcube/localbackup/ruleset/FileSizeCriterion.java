/*
 * Compares a file's length in bytes with a limit kept in kilobytes, using the inherited operator;
 * folders never match. Rule runs it as one of its optional filters and shows toString in
 * describeFilters.
 */
package com.solnorel.application.longcube.localbackup.ruleset;

import java.io.File;

public class FileSizeCriterion extends RuleCriterion {
    public static final int LESS_THAN = 1;
    public static final int GREATER_THAN = 2;

    //
    // Data field
    private long sizeKb = -1;
    
    
    public long getSizeKb() {
        return sizeKb;
    }
    
    public String describeValue() {
        return Long.toString(sizeKb);
    }
    
    public void setSizeKb(long sizeKb) {
        this.sizeKb = sizeKb;
    }
    
    
    // Criterion testing method
    //
    public boolean matches(File f) {
        if (f == null) {
            return false;
        }
        if (f.isDirectory()&& (! f.isFile())) {
            return false;
        }
        
        long fileSize = f.length();
        if (operator == LESS_THAN) {
            // The limit is scaled by 1024 and both comparisons are inclusive: sizeKb 100 gives
            // 102400 bytes, which matches LESS_THAN and GREATER_THAN alike. A missing file has
            // length 0.
            return fileSize <= sizeKb * 1024;
        } else if (operator == GREATER_THAN) {
            return fileSize >= sizeKb * 1024;
        }
        
        return false;
    }
    
    public String toString() {
        String s = "File size ";
        switch (operator) {
            case LESS_THAN:
                s += "is smaller than ";
                break;
            case GREATER_THAN:
                s += "is larger than ";
                break;
        }
        
        s += describeValue();
        
        return s + " KB";
    }
}
