/*
 * Keeps the backup rules in memory, loaded through RuleLoader by the constructor, and edits them
 * when include or exclude paths are added or when filter and folder rules are updated. Each edit
 * marks the list dirty and calls notifyListeners, which sets the "backup.list.changed" flag and
 * calls every registered listener. saveIfDirty later writes the whole list through RuleStore,
 * unless suspendSave was called. matchFile and matchSystemFile walk the list in order and return
 * the first match as a TYPE_ constant, and buildFileEntries turns the enabled include rules into a
 * reduced set of root paths.
 */
package com.solnorel.application.longcube.localbackup.ruleset;

import com.solnorel.application.longcube.localbackup.LocalBackupMain;
import com.solnorel.util.FileUtil;
import com.solnorel.util.SystemInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class RuleManager
{
    /**
     * Order matters: matchFile stops at the first enabled rule that matches, and addRule places
     * new rules after the leading locked ones.
     */
    private ArrayList rules = new ArrayList();
    
    /**
     * Holds the same rules as the list, keyed by the decimal string of the id; every add and
     * remove updates both collections.
     */
    private HashMap rulesById = new HashMap();
    
    /**
     * Once set, saveIfDirty never writes; nothing in this class clears it.
     */
    private boolean saveSuspended = false;
    
    /**
     * Set by any edit and cleared by reloadRules and by a save.
     */
    private boolean dirty = false;
    
    private ArrayList listeners = new ArrayList();
    
    private RuleStore ruleStore = new RuleStore();
    
    public RuleManager()
    {
        reloadRules();
    }
    public synchronized void reloadRules()
    {
		// Both collections are emptied first, so unsaved edits are discarded along with the dirty
		// flag below.
		rules.clear();
		rulesById.clear();
        RuleLoader rl = new RuleLoader();
        Rule[] ruleArr = rl.loadRules();
        for (int j = 0;j < ruleArr.length;j = j + 1)
		{
			// If loaded rules share an id, only the first is kept and later ones are skipped.
			if (!rulesById.containsKey(Integer.toString(ruleArr[j].getId())))
			{
				rules.add(ruleArr[j]);
				rulesById.put(Integer.toString(ruleArr[j].getId()),ruleArr[j]);
			}
		}
        dirty = false;
    }
    public void addListener(RuleChangeListener l)
    {
        // Registering the same listener twice has no effect, so it is called once per change.
        if (!listeners.contains(l))
        {
            listeners.add(l);
        }
    }
    public void removeListener(RuleChangeListener l)
    {
        if (listeners.contains(l))
        {
            listeners.remove(l);
        }
    }
    private void notifyListeners()
    {
		// The flag is set even when no listener is registered.
		LocalBackupMain.setBooleanValue("backup.list.changed", true);
        for (int i = 0;i < listeners.size();i = i + 1)
        {
            RuleChangeListener l = (RuleChangeListener) listeners.get(i);
            l.onChange();
        }
    }
    public RuleStore getRuleStore()
    {
        return ruleStore;
    }
    public void suspendSave()
    {
        saveSuspended = true;
    }
    public synchronized void saveIfDirty()
    {
        // Copies the list into an array in its current order and hands the whole set to RuleStore,
        // which replaces the file.
        if (dirty && !saveSuspended)
        {
            Rule[] arr = new Rule[rules.size()];
            for (int i = 0;i < rules.size();i = i + 1)
            {
                arr[i] = (Rule) rules.get(i);
            }
            ruleStore.saveRules(arr);
            dirty = false;
			// saveRules reports its own failures by dialog and does not throw, so this flag is set
			// after every write attempt.
			LocalBackupMain.setBooleanValue("backup.scan_computer_using_advanced_rules", true);
        }
    }
    private synchronized Rule createRule()
    {
        int id = -1;
        boolean generated = false;
        while (true)
        {
            // random id above 1023 that no existing rule uses
            id = (int) (Math.random() * 2147483647);
            generated = (id > 1023);
            for (int i = 0;i < rules.size();i = i + 1)
            {
                Rule rul = (Rule) rules.get(i);
                if (id == rul.getId())
                {
                    generated = false;
                    break;
                }
            }
            if (generated)
            {
                break;
            }
        }
        Calendar cal = Calendar.getInstance();
        // Calendar months start at 0, hence the +1. The date fields are not zero-padded, and five
        // random characters from FileUtil.randomString are appended.
        String name = "User rule " + cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH) + "-" + FileUtil.randomString(5);
        Rule rule = new Rule(id, name);
        return rule;
    }
    private synchronized void addRule(Rule rule)
    {
        // Counts the run of locked rules at the front. For locked, locked, unlocked, locked the
        // index is 2, because counting stops at the first unlocked rule.
        int insertIndex = 0;
        for (int i = 0;i < rules.size();i = i + 1)
        {
            Rule rul = (Rule) rules.get(i);
            if (rul.isLocked())
            {
                insertIndex = insertIndex + 1;
            }
            else
            {
                break;
            }
        }
        rules.add(insertIndex, rule);
        // put replaces any map entry that already has this id.
        rulesById.put(Integer.toString(rule.getId()),rule);
        dirty = true;
    }
    private synchronized void removePathFromRules(String path)
    {
        // Only unlocked rules tied to specific folders are touched. Each one loses the path, and a
        // rule left with no folders is deleted from both collections.
        for (int i = 0;i < rules.size();i = i + 1)
        {
            Rule rul = (Rule) rules.get(i);
            if (!rul.isLocked())
            {
                if (!rul.isApplyToAllFolders())
                {
                    rul.removeFolder(path);
                    if (rul.getFolders().length == 0)
                    {
                        rules.remove(i);
						rulesById.remove(Integer.toString(rul.getId()));
                        dirty = true;
                        // Stepping back after a removal keeps the next rule, which has shifted
                        // into slot i, from being skipped.
                        i = i - 1;
                    }
                }
            }
        }
    }
    public synchronized void addIncludeFiles(File[] files)
    {
        if (files != null)
        {
            // A single new rule collects all the given paths.
            Rule rule = createRule();
            // include rule
            rule.setType(1);
            rule.setApplyToAllFolders(false);
            rule.setIncludeSubFolders(true);
            for (int i = 0;i < files.length;i = i + 1)
            {
                String path = null;
                try
                {
                    // Canonical form lets removePathFromRules find the same location that earlier
                    // rules store. A file whose path cannot be resolved is printed and skipped.
                    path = files[i].getCanonicalPath();
                } 
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                if (path != null)
                {
                    // Taking the path out of older unlocked folder rules first leaves it only in
                    // the new rule among those rules.
                    removePathFromRules(path);
                    rule.addFolder(path);
                }
            }
            // The rule is added even when no path resolved, and then it has no folders.
            addRule(rule);
        }
        // Listeners are notified even when files is null and nothing changed.
        notifyListeners();
    }
    public synchronized void addExcludeFiles(File[] files)
    {
        if (files != null)
        {
            // Same steps as addIncludeFiles, but the rule has type 2.
            Rule rule = createRule();
            // exclude rule
            rule.setType(2);
            rule.setApplyToAllFolders(false);
            rule.setIncludeSubFolders(true);
            for (int i = 0;i < files.length;i = i + 1)
            {
                String path = null;
                try
                {
                    path = files[i].getCanonicalPath();
                } 
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                if (path != null)
                {
                    removePathFromRules(path);
                    rule.addFolder(path);
                }
            }
            addRule(rule);
        }
        notifyListeners();
    }
    public synchronized void addIncludeFile(File file)
    {
        String path = null;
        try
        {
            // A null file throws inside the try and is caught, so no rule is created; listeners
            // are still notified below.
            path = file.getCanonicalPath();
        } 
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        if (path != null)
        {
            Rule rule = createRule();
            // include rule
            rule.setType(1);
            rule.setApplyToAllFolders(false);
            rule.setIncludeSubFolders(true);
            removePathFromRules(path);
            rule.addFolder(path);
            addRule(rule);
        }
        notifyListeners();
    }
    public synchronized void addExcludeFile(File file)
    {
        String path = null;
        try
        {
            path = file.getCanonicalPath();
        } 
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        if (path != null)
        {
            // Single-file form of addExcludeFiles, with type 2.
            Rule rule = createRule();
            // exclude rule
            rule.setType(2);
            rule.setApplyToAllFolders(false);
            rule.setIncludeSubFolders(true);
            removePathFromRules(path);
            rule.addFolder(path);
            addRule(rule);
        }
        notifyListeners();
    }
    public synchronized boolean updateFilterRule(boolean isEnabled, int ruleId, String ruleName, int ruleType, int operator, String[] patterns, boolean isLocked, boolean applyToFolder, boolean isCaseSensitive)
    {
        // Returns false without changing anything or notifying listeners.
        if (patterns == null || patterns.length == 0)
        {
            return false;
        }
        String values = "";
        for (int i = 0;i < patterns.length;i = i + 1)
        {
            // Every pattern is followed by ";". For example, {"*.tmp", "*.log"} becomes
            // "*.tmp;*.log;".
            values = values + patterns[i] + ";";
        }
        Rule rule = null;
        boolean newRule = false;
		// A known id edits the stored rule in place. Otherwise createRule supplies a fresh object,
		// and its random id is replaced by ruleId below.
		if (rulesById.containsKey(Integer.toString(ruleId)))
		{
			rule = (Rule) rulesById.get(Integer.toString(ruleId));
			newRule = false;
		}
        else
        {
            rule = createRule();
			newRule = true;
        }
        rule.setId(ruleId);
        rule.setName(ruleName);
        rule.setType(ruleType);
        // Filter rules apply to all folders and match by name only.
        rule.setApplyToAllFolders(true);
        rule.setIncludeSubFolders(true);
        rule.setEnabled(isEnabled);
        FileNameCriterion criterion = new FileNameCriterion();
        criterion.setOperator(operator);
        criterion.setApplyToFolder(applyToFolder);
        criterion.setCaseSensitive(isCaseSensitive);
        criterion.setPatterns(values);
        // A new criterion replaces any name filter the rule had.
        rule.setNameFilter(criterion);
        rule.setLocked(isLocked);
        // The system flag makes matchSystemFile consider this rule.
        rule.setSystemRule(true);
		// An existing rule keeps its place in the list and only needs saving; a new one is
		// inserted by addRule.
		if (newRule) addRule(rule); else dirty = true;
        notifyListeners();
        return true;
    }
    public synchronized void updateFolderRule(int ruleId, String ruleName, int ruleType, String folder)
    {
        if (folder == null)
        {
            return;
        }
        String path = null;
        try
        {
            File directory = new File(folder);
            // The canonical path is only used to check that the folder resolves; addFolder below
            // receives the folder string as given.
            path = directory.getCanonicalPath();
        } 
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        if (path == null)
        {
            return;
        }
        Rule rule = null;
        boolean newRule = false;
		if (rulesById.containsKey(Integer.toString(ruleId)))
		{
			rule = (Rule) rulesById.get(Integer.toString(ruleId));
			newRule = false;
		}
        else
        {
            rule = createRule();
			newRule = true;
        }
        rule.setId(ruleId);
        rule.setName(ruleName);
        rule.setType(ruleType);
        rule.setApplyToAllFolders(false);
        rule.setIncludeSubFolders(true);
        // Folder rules are always re-enabled and locked, so removePathFromRules never alters them.
        rule.setEnabled(true);
        rule.addFolder(folder);
        rule.setLocked(true);
        rule.setSystemRule(true);
        if (newRule) addRule(rule); else dirty = true;
        notifyListeners();
    }
    public synchronized int matchFile(File file)
    {
        if (rules == null)
        {
            return TYPE_NONE;
        }
		int matched = TYPE_NONE;
        // The first enabled rule that matches decides the result. Within a rule the exclude test
        // comes first, then include, then the folder test. For example, if rule 0 matches as an
        // include and rule 1 as an exclude, the result is TYPE_FILE.
        for (int i = 0;i < rules.size();i = i + 1)
        {
            Rule rule = (Rule) rules.get(i);
            if (!rule.isEnabled())
            {
                continue;
            }
			if (rule.matchesExcludeFile(file))
			{
				matched = TYPE_EXCLUDED_FILE;
				break;
			}
			else if (rule.matchesIncludeFile(file))
			{
				matched = TYPE_FILE;
				break;
			}
			else if (!file.isFile() && file.isDirectory() && rule.matchesIncludedFolder(file))
			{
				matched = TYPE_FOLDER;
				break;
			}
        }
        return matched;
    }
	public synchronized int matchSystemFile(File file)
	{
		if (rules == null)
		{
			return TYPE_NONE;
		}
		int matched = TYPE_NONE;
		for (int i = 0;i < rules.size();i = i + 1)
		{
			Rule rule = (Rule) rules.get(i);
			if (!rule.isEnabled())
			{
				continue;
			}
			// Same walk as matchFile, but only rules flagged as system rules take part.
			if (!rule.isSystemRule())
			{
				continue;
			}
				
			if (rule.matchesExcludeFile(file))
			{
				matched = TYPE_EXCLUDED_FILE;
				break;
			}
			else if (rule.matchesIncludeFile(file))
			{
				matched = TYPE_FILE;
				break;
			}
			else if (!file.isFile() && file.isDirectory() && rule.matchesIncludedFolder(file))
			{
				matched = TYPE_FOLDER;
				break;
			}
		}
		return matched;
	}
	public synchronized SortableNamedItem[] buildFileEntries()
    {
        if (rules == null)
        {
            return null;
        }
        SortableNamedItem[] files = null;
        // fileMHs collects paths whose subfolders are included, and fileSHs collects paths without
        // them.
        ArrayList fileMHs = new ArrayList();
        ArrayList fileSHs = new ArrayList();
        int i = 0;
        int k = 0;
        for (i = 0;i < rules.size();i = i + 1)
        {
            Rule rule = (Rule) rules.get(i);
            if (!rule.isEnabled())
            {
                continue;
            }
            int type = rule.getType();
            // include rules only
            if (type != 1)
            {
                continue;
            }
            if (rule.isApplyToAllFolders())
            {
                File[] roots = File.listRoots();

                for (k = 0;k < roots.length;k = k + 1)
                {
					LocalBackupMain.getSystemInfo();
                    // An apply-to-all rule contributes every filesystem root that exists and whose
                    // SystemInfo.getDriveType is 3.
                    if (SystemInfo.getDriveType(roots[k]) == 3 && roots[k].exists())
                    {
                        fileMHs.add(roots[k].getAbsolutePath());
                    }
                }
            }
            else
            {
                String[] arr = rule.getFolders();
                if (arr != null)
                    if (rule.isIncludeSubFolders())
                    {
                        for (k = 0;k < arr.length;k = k + 1)
                        {
                            fileMHs.add(arr[k]);
                        }
                    }
                    else
                    {
                        for (k = 0;k < arr.length;k = k + 1)
                        {
                            fileSHs.add(arr[k]);
                        }
                    }
            }
        }
        // An entry is dropped when FileUtil.isSubPath or isParentPath relates it to any other
        // remaining entry; i steps back after each removal.
        for (i = 0;i < fileMHs.size();i = i + 1)
        {
            String stemp = (String) fileMHs.get(i);
            boolean foundParent = false;
            for (k = 0;k < fileMHs.size();k = k + 1)
            {
                if (k != i)
                {
                    String stempk = (String) fileMHs.get(k);
                    if (FileUtil.isSubPath(stempk, stemp) ||
                            FileUtil.isParentPath(stempk, stemp))
                    {
                        foundParent = true;
                        break;
                    }
                }
            }
            if (foundParent)
            {
                fileMHs.remove(i);
                i = i - 1;
            }
        }
        // An entry without subfolders is dropped when FileUtil.containsPath says a remaining
        // subfolder-including entry covers it.
        for (i = 0;i < fileSHs.size();i = i + 1)
        {
            String stemp = (String) fileSHs.get(i);
            boolean foundParent = false;
            for (k = 0;k < fileMHs.size();k = k + 1)
            {
                String stempk = (String) fileMHs.get(k);
                if (FileUtil.containsPath(stempk, stemp))
                {
                    foundParent = true;
                    break;
                }
            }
            if (foundParent)
            {
                fileSHs.remove(i);
                i = i - 1;
            }
        }
        int mhCount = fileMHs.size();
        int shCount = fileSHs.size();
        // Entries that include subfolders come first and are flagged true, followed by the others
        // flagged false. No matching rules gives an empty array, not null.
        files = new SortableNamedItem[mhCount + shCount];
        for (i = 0;i < mhCount;i = i + 1)
        {
            SortableNamedItem node = new SortableNamedItem(true, (String) fileMHs.get(i));
            files[i] = node;
        }
        for (i = 0;i < shCount;i = i + 1)
        {
            SortableNamedItem node = new SortableNamedItem(false, (String) fileSHs.get(i));
            files[mhCount + i] = node;
        }
        return files;
    }
	/**
	 * Results returned by matchFile and matchSystemFile.
	 */
	public static final int TYPE_NONE = 0; 
	public static final int TYPE_FILE = 1; 
	public static final int TYPE_FOLDER = 2; 
	public static final int TYPE_EXCLUDED_FILE = 3; 

	/**
	 * Comparison operator codes 0 to 7.
	 */
	public static final int OP_EQUALS = 0; 
	public static final int OP_NOT_EQUALS = 1; 
	public static final int OP_GREATER = 2; 
	public static final int OP_GREATER_EQUALS = 3; 
	public static final int OP_LESS = 4; 
	public static final int OP_LESS_EQUALS = 5; 
	public static final int OP_CONTAINS = 6; 
	public static final int OP_MATCHES = 7; 
}
