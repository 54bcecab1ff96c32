/*
 * Describes one backup rule: whether it includes or excludes, which folders it covers, and up to
 * three optional filters on name, size and modified date. matchesIncludeFile and
 * matchesExcludeFile first test the file's location with matchesPath, then require every filter
 * that is set to match, with a missing filter counting as a match. The folder list is kept as
 * strings in insertion order, and joinFolderPaths writes it with File.pathSeparator, the delimiter
 * RuleLoader splits on. The locked, enabled, editable and system flags are only stored and
 * returned here.
 */
package com.solnorel.application.longcube.localbackup.ruleset;

import java.io.File;
import java.util.ArrayList;

import javax.swing.JFileChooser;

import com.solnorel.util.FileUtil;

public class Rule {
    public static final int TYPE_NONE = 0;
    public static final int TYPE_INCLUDE = 1;
    public static final int TYPE_EXCLUDE = 2;
    
    public static final long MIN_SIZE_KB = 0;
    public static final long MAX_SIZE_KB = 1023;

    public static final String MY_DOCUMENTS_LABEL = "My Documents";
    /**
     * Shared by every Rule and filled when the first "My Documents" folder is added, so later
     * calls reuse the path without building another file chooser.
     */
    private static String myDocumentsPath = null;

    private int ruleId = -1;
    private String name = null;
    private int type = TYPE_NONE;

    private FileNameCriterion nameFilter = null;
    private FileSizeCriterion sizeFilter = null;
    private FileDateCriterion dateFilter = null;
    
    private boolean applyToAllFolders = false;
    /**
     * Folder paths as plain strings in insertion order; addFolder keeps out exact duplicates.
     */
    private ArrayList folders = new ArrayList();
    private boolean includeSubFolders = false;
    
    private boolean locked = false;
    private boolean enabled = true;
    private boolean editable = true;
    private boolean systemRule = false;

        
    
    public Rule(int ruleId) {
        this.ruleId = ruleId;
    }

    public Rule(int ruleId, String name) {
        this.ruleId = ruleId;
        this.name = name;
    }
    
    public int getId() {
        return ruleId;
    }

    public void setId(int id){
        this.ruleId = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public FileNameCriterion getNameFilter() {
        return nameFilter;
    }

    public void setNameFilter(FileNameCriterion nameFilter) {
        this.nameFilter = nameFilter;
    }

    public FileSizeCriterion getSizeFilter() {
        return sizeFilter;
    }

    public void setSizeFilter(FileSizeCriterion sizeFilter) {
        this.sizeFilter = sizeFilter;
    }

    public FileDateCriterion getDateFilter() {
        return dateFilter;
    }

    public void setDateFilter(FileDateCriterion dateFilter) {
        this.dateFilter = dateFilter;
    }

    /**
     * @return The string describing all filters.
     */    
    public String describeFilters() {
    	// "; " goes only between present filters, so a rule with size and date filters gives "File
    	// size is larger than 100 KB; File modified date is later than ..." with no leading
    	// separator.
    	String result = "";
    	
    	if (nameFilter == null && sizeFilter == null && dateFilter == null) {
    		result = "No filters";
    	} else {
            if (nameFilter != null) {
                result += nameFilter.toString();
            }

            if (sizeFilter != null) {
                if (result.length() > 0) {
                    result += "; ";
                }
                result += sizeFilter.toString(); 
            }
        
            if (dateFilter != null) {
                if (result.length() > 0) {
                    result += "; ";
                }
                result += dateFilter.toString(); 
            }
    	}
    	
    	return result;
    }
    
    public boolean isApplyToAllFolders() {
        return applyToAllFolders;
    }
    public void setApplyToAllFolders(boolean applyToAll) {
        this.applyToAllFolders = applyToAll;
    }

    public void addFolder(String folder) {
    	// The label is matched ignoring case and swapped for the stored path before the duplicate
    	// test, so "my documents" and that same path added later count as one folder.
    	if (MY_DOCUMENTS_LABEL.equalsIgnoreCase(folder)) {
    		// "My Documents" is a reserved keyword for the user's document folder on the local machine
    		if (myDocumentsPath == null) {
    			// A JFileChooser built with no arguments starts in the user's default directory;
    			// its absolute path is cached in the static field.
    			myDocumentsPath = new JFileChooser().getCurrentDirectory().getAbsolutePath();
    		}
    		folder = myDocumentsPath;
    	}
    	
        // Duplicates are found with String.equals, so paths that differ only in case or a trailing
        // separator are both kept.
        if (! folders.contains(folder)) {
            folders.add(folder);
        }
    }
    
    public void removeFolder(String folder) {
        // Removes the first entry equal to the given string; nothing is translated here, so the
        // text must match the stored path.
        if (folders.contains(folder)) {
            folders.remove(folder);
        }
    }
    
    public void clearFolders() {
        folders.clear();
    }
    
    public String[] getFolders() {
        // Returns a new array in insertion order; changing it does not change the rule.
        String[] paths = new String[folders.size()];
        for (int i = 0; i < folders.size(); i++) {
            paths[i] = (String)folders.get(i);
        }
        return paths;
    }

    /**
     * On Windows, where File.pathSeparator is ";", folders "C:\a" and "C:\b" give "C:\a;C:\b"; an
     * empty list gives an empty string.
     */
    public String joinFolderPaths() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < folders.size(); i++) {
            if (i > 0) {
                sb.append(File.pathSeparator);
            }
            sb.append((String)folders.get(i));
        }
        return sb.toString();
    }
    
    /**
     * Describe the applicable folders.
     */
    public String describeFolders() {
        if (isApplyToAllFolders()) {
            return "All files";
        } else {
            return joinFolderPaths();
        }
    }

    /** 
     * If sub folders are included.
     */ 
    public boolean isIncludeSubFolders() {
        return includeSubFolders;
    }

    public void setIncludeSubFolders(boolean includeSubFolders) {
        this.includeSubFolders = includeSubFolders;
    }

    public boolean isLocked() {
    	return locked;
    }

    public void setLocked(boolean lock) {
    	this.locked = lock;
    }
    
    public boolean isSystemRule() {
        return systemRule;
    }

    public void setSystemRule(boolean systemRule) {
        this.systemRule = systemRule;
    }
    
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }
    
    /**
     * Compares the file's own absolute path with each listed folder, so only a listed folder
     * itself matches, not its contents; matchesIncludedFolder relies on this.
     */
    private boolean matchesFolderList(File f) {
        if (applyToAllFolders) {
            return true;
        }
        
        for (int i = 0; i < folders.size(); i++) {
            String dir = (String)folders.get(i);
            if (FileUtil.isSamePath(f.getAbsolutePath(), dir)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * With applyToAllFolders off and an empty folder list nothing matches. The first listed folder
     * that passes any test returns true, so list order does not change the result.
     */
    private boolean matchesPath(File f) {
        if (applyToAllFolders) {
            return true;
        }
        
        // A file without a parent folder never matches.
        File parentFolder = f.getParentFile();
        if (parentFolder == null) {
            return false;
        }
        
        String filePath = f.getAbsolutePath();
        String parentFolderPath = parentFolder.getAbsolutePath();
        
        for (int i = 0; i < folders.size(); i++) {
            String dir = (String)folders.get(i);
            
            // 1) The file is in a pre-defined folder
            if (FileUtil.isSamePath(parentFolderPath, dir)) {
                    return true;
            }
            // A folder that holds an included folder or file is looked into
            if (type == TYPE_INCLUDE && FileUtil.isWithin(dir, filePath)) {
                return true;
            }
            
            if (includeSubFolders) {
                // 2) Include sub folders and the file is the pre-defined folder itself
                if (FileUtil.isSamePath(dir, filePath)) {
                    return true;
                }
                // 3) Include sub folders and the folder is under a pre-defined folder
                if (FileUtil.isWithin(filePath, dir)) {
                    return true;
                }
            } else { // Does not include sub folders
                // The file is in one of the pre-defined folders
                if (FileUtil.isSamePath(dir, parentFolderPath)) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    public boolean matchesIncludeFile(File f) {
        // Only TYPE_EXCLUDE is turned away, so a rule left at TYPE_NONE passes this check in both
        // matchesIncludeFile and matchesExcludeFile.
        if (type == TYPE_EXCLUDE) {
            return false;
        }
        
        if (! matchesPath(f)) {
            return false;
        }
        
        // Every present filter is run even after one fails; with no filters at all, the location
        // test alone decides.
        boolean b1 = true;
        boolean b2 = true;
        boolean b3 = true;
        
        if (nameFilter != null) {
            b1 = nameFilter.matches(f);
        }
        if (sizeFilter != null) {
            b2 = sizeFilter.matches(f);
        }
        if (dateFilter != null) {
            b3 = dateFilter.matches(f);
        }
        
        return b1 && b2 && b3;
    }
    
    /**
     * Check if a folder matches an include rule.
     */
    public boolean matchesIncludedFolder(File f) {
        if (type == TYPE_EXCLUDE) {
            return false;
        }
        
        // Anything that is not a regular file, including a path that does not exist, goes on to
        // the folder-list test.
        if (f.isFile()) {
            return false;
        }
        
        return (matchesFolderList(f)); 
    }
    
    public boolean matchesExcludeFile(File f) {
        // Mirrors matchesIncludeFile with the type test reversed; the location and filter steps
        // are the same.
        if (type == TYPE_INCLUDE) {
            return false;
        }
        
        if (! matchesPath(f)) {
            return false;
        }
        
        boolean b1 = true;
        boolean b2 = true;
        boolean b3 = true;
        
        if (nameFilter != null) {
            b1 = nameFilter.matches(f);
        }
        if (sizeFilter != null) {
            b2 = sizeFilter.matches(f);
        }
        if (dateFilter != null) {
            b3 = dateFilter.matches(f);
        }
        
        return b1 && b2 && b3;
    }
}
