/*
 * Tests a file's last-modified time, in milliseconds as File.lastModified gives it, against a
 * stored limit using the operator inherited from RuleCriterion; folders never match. Rule runs it
 * as one of its optional filters and shows toString in describeFilters.
 */
package com.solnorel.application.longcube.localbackup.ruleset;

import java.io.File;

import com.solnorel.util.Clock;

public class FileDateCriterion extends RuleCriterion {
    public static final int BEFORE = 1;
    public static final int AFTER = 2;

    //
    // Data field
    private long modifiedTime = -1;
    
    
    public long getModifiedTime() {
        return modifiedTime;
    }
    
    public String describeValue() {
        return Long.toString(modifiedTime);
    }
    
    public void setModifiedTime(long time) {
        this.modifiedTime = time;
    }
    
    
    // Criterion testing method
    //
    public boolean matches(File f) {
        if (f == null) {
            return false;
        }
        // A path that does not exist is neither folder nor file, so it reaches the comparison with
        // a lastModified of 0.
        if (f.isDirectory() && (! f.isFile())) {
            return false;
        }
        
        long lastModified = f.lastModified();
        // Both bounds are inclusive: a file modified exactly at modifiedTime matches BEFORE and
        // AFTER alike. With the default limit of -1, BEFORE fails for any time of 0 or more and
        // AFTER always passes.
        if (operator == BEFORE) {
            return lastModified <= modifiedTime;
        } else if (operator == AFTER) {
            return lastModified >= modifiedTime;
        }
        
        return false;
    }
    
    public String toString() {
        String s = "File modified date ";
        switch (operator) {
            case BEFORE:
                s += "is earlier than ";
                break;
            case AFTER:
                s += "is later than ";
                break;
        }
        
        return s + Clock.formatDate(modifiedTime);
    }
}
