/*
 * Matches a file's name against a list of literal patterns, with the inherited operator choosing
 * equality, prefix, suffix or substring comparison. setPatterns splits a semicolon-joined string
 * into the list and joinPatterns rebuilds it, so the two round-trip the stored form that
 * RuleLoader reads. matches folds the file name's case once, and each comparison helper folds the
 * pattern the same way, so the helpers expect an already folded name. A match on any one pattern
 * is enough.
 */
package com.solnorel.application.longcube.localbackup.ruleset;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Matches file names against a list of patterns. Folders are skipped
 * unless applyToFolder is set.
 */
public class FileNameCriterion extends RuleCriterion {
    /**
     * EQUALS shares the value 0 with RuleCriterion.OP_NONE, so a criterion whose operator was
     * never set compares names for equality.
     */
    public static final int EQUALS = 0;
    public static final int STARTS_WITH = 1;
    public static final int ENDS_WITH = 2;
    public static final int CONTAINS = 3;
    public static final String SEPARATOR = ";";
    
    
    // Patterns are stored as given; case is folded at match time if not case sensitive.
    private ArrayList patterns = new ArrayList();
    
    private boolean caseSensitive = false;
    private boolean applyToFolder = false;
    
    
    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(boolean ignoreCase) {
        this.caseSensitive = ignoreCase;
    }
    
    public boolean isApplyToFolder() {
        return applyToFolder;
    }
    public void setApplyToFolder(boolean applyToFolder) {
        this.applyToFolder = applyToFolder;
    }
    
    
    // Value describing methods
    //
    public String joinPatterns() {
        // Entries are trimmed and empty ones dropped, and SEPARATOR goes only between kept
        // entries: ["a.tmp", "log"] gives "a.tmp;log".
        String s = "";
        int count = 0;
        for (int i = 0; i < patterns.size(); i++) {
            String p = ((String)patterns.get(i)).trim();
            if (p != null && p.length() > 0) {
                if (count > 0) {
                    s += SEPARATOR;
                }
                s += p;
                count++;
            }
        }
        return s;
    }
    
    public String describeValue() {
        return joinPatterns();
    }
    
    public void setPatterns(String pats) {      
        // StringTokenizer never returns empty tokens, and tokens of only spaces are dropped after
        // trimming, so " .tmp ;; bak " yields [".tmp", "bak"]. The old list is replaced, not
        // appended to.
        StringTokenizer st = new StringTokenizer(pats, SEPARATOR);
        patterns.clear();
        while (st.hasMoreTokens()) {
            String p = st.nextToken().trim();
            if (p == null || p.length() <= 0) {
                continue;
            }
            patterns.add(p);
        }
    }
    
    
    // Data comparing methods
    //
    private boolean matchesExactly(String s) {
        for (int i = 0; i < patterns.size(); i++) {
            if (caseSensitive) {
                if (s.equals((String)patterns.get(i))) {
                    return true;
                }
            } else {
                // The name is already lowercased, but equalsIgnoreCase still matches a pattern
                // kept in its stored case: "readme.txt" equals "README.txt".
                if (s.equalsIgnoreCase((String)patterns.get(i))) {
                    return true;
                }
            }
        }
        
        return false;
    }

    private boolean matchesPrefix(String s) {
        for (int i = 0; i < patterns.size(); i++) {
            String p = (String)patterns.get(i);
            // The name was lowercased in matches, so the pattern must be too: pattern "Backup"
            // becomes "backup" and is a prefix of "backup_2.zip".
            if (! caseSensitive) {
                p = p.toLowerCase();
            }
            if (s.startsWith(p)) {
                return true;
            }
        }
        
        return false;
    }

    private boolean matchesSuffix(String s) {
        for (int i = 0; i < patterns.size(); i++) {
            String p = (String)patterns.get(i);
            if (! caseSensitive) {
                p = p.toLowerCase();
            }
            if (s.endsWith(p)) {
                return true;
            }
        }
        
        return false;
    }
    
    private boolean matchesContaining(String s) {
        for (int i = 0; i < patterns.size(); i++) {
            String p = (String)patterns.get(i);
            if (! caseSensitive) {
                p = p.toLowerCase();
            }
            // Characters such as * or ? have no special meaning; the pattern is searched for as
            // plain text.
            if (s.contains(p)) {
                return true;
            }
        }
        
        return false;
    }
        
    public boolean matches(File f) {
        if (f == null) {
            return false;
        }
        
        // A path that does not exist is neither file nor folder and goes on to the name test.
        if (! applyToFolder) {
            if (f.isDirectory() && (! f.isFile())) {
                return false;
            }
        }
        
        // getName returns only the last path element, so patterns never see the folder part of the
        // path.
        String fileName = f.getName();
        if (! caseSensitive) {
            fileName = fileName.toLowerCase();
        }
        
        // With an empty pattern list every helper returns false, and any operator outside 0 to 3
        // falls through to false.
        switch(operator) {
            case EQUALS:
                return matchesExactly(fileName);
            case STARTS_WITH:
                return matchesPrefix(fileName);
            case ENDS_WITH:
                return matchesSuffix(fileName);
            case CONTAINS:
                return matchesContaining(fileName);
        }
        
        return false;
    }
    
    // Implementation overwritten methods
    //
    public String toString() {
        // Gives, for example, "File name ends with .tmp;.bak"; an unknown operator leaves just
        // "File name " before the patterns.
        String s = "File name ";
        switch (operator) {
            case EQUALS:
                s += "equals ";
                break;
            case STARTS_WITH:
                s += "starts with ";
                break;
            case ENDS_WITH:
                s += "ends with ";
                break;
            case CONTAINS:
                s += "contains ";
                break;
        }
        
        s += describeValue();
        
        return s;
    }
}
