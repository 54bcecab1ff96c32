/*
 * Builds Rule objects in memory and checks their include and exclude matching against real files
 * in a temporary folder, then goes through RuleStore, RuleLoader and RuleManager for what is
 * saved. The criteria test uses rules that apply to all folders, so only the criterion decides;
 * the folder tests switch that off and add folders. The two saving tests write to the same store,
 * and the rule-order test saves an empty set at its end.
 */
package com.solnorel.application.longcube.localbackup.ruleset;

import static org.junit.jupiter.api.Assertions.*;

import com.solnorel.application.longcube.localbackup.BackupSelectionTest;
import com.solnorel.application.longcube.mediacenter.TestHosts;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The include and exclude rules: their criteria, their folders, and rules.xml. */
class RuleMatchingTest {

    static {
        // Loading TestHosts before any program class points user.home at a fresh temporary folder,
        // so rules saved here stay out of the real home.
        TestHosts.init();
    }

    @TempDir
    Path dir;

    /**
     * Creates the file through BackupSelectionTest's helper, then sets its modification time in
     * milliseconds for the date criterion to compare against.
     */
    private File file(String name, int bytes, long modified) throws Exception {
        File f = BackupSelectionTest.file(dir, name, bytes).toFile();
        f.setLastModified(modified);
        return f;
    }

    /**
     * Each rule made here has id 1, is enabled and applies to all folders; the folder tests switch
     * that last flag off.
     */
    private static Rule rule(int type) {
        Rule rule = new Rule(1, "rule");
        rule.setType(type);
        rule.setEnabled(true);
        rule.setApplyToAllFolders(true);
        return rule;
    }

    @Test
    void nameSizeAndDateCriteria() throws Exception {
        File photo = file("Photo.JPG", 100, 1000000000000L);
        File text = file("notes.txt", 3000, 1500000000000L);

        Rule byName = rule(Rule.TYPE_EXCLUDE);
        FileNameCriterion name = new FileNameCriterion();
        name.setOperator(FileNameCriterion.ENDS_WITH);
        name.setPatterns("jpg; pdf");
        byName.setNameFilter(name);
        // Photo.JPG ends with the pattern jpg once case is ignored; notes.txt ends with neither
        // jpg nor pdf.
        assertTrue(byName.matchesExcludeFile(photo));
        assertFalse(byName.matchesExcludeFile(text));
        assertFalse(byName.matchesIncludeFile(photo), "an exclude rule never includes");
        name.setCaseSensitive(true);
        assertFalse(byName.matchesExcludeFile(photo), "case sensitive: JPG is not jpg");

        Rule bySize = rule(Rule.TYPE_INCLUDE);
        FileSizeCriterion size = new FileSizeCriterion();
        size.setOperator(FileSizeCriterion.LESS_THAN);
        size.setSizeKb(1);
        bySize.setSizeFilter(size);
        // With a limit of 1 KB the 100-byte photo is less than it and the 3000-byte text file is
        // not; GREATER_THAN then turns the text file's result around.
        assertTrue(bySize.matchesIncludeFile(photo));
        assertFalse(bySize.matchesIncludeFile(text));
        size.setOperator(FileSizeCriterion.GREATER_THAN);
        assertTrue(bySize.matchesIncludeFile(text));

        Rule byDate = rule(Rule.TYPE_INCLUDE);
        FileDateCriterion date = new FileDateCriterion();
        date.setOperator(FileDateCriterion.BEFORE);
        date.setModifiedTime(1200000000000L);
        byDate.setDateFilter(date);
        // The limit 1200000000000 lies between the photo's time 1000000000000 and the text file's
        // 1500000000000, so BEFORE takes only the photo and AFTER takes the text file.
        assertTrue(byDate.matchesIncludeFile(photo));
        assertFalse(byDate.matchesIncludeFile(text));
        date.setOperator(FileDateCriterion.AFTER);
        assertTrue(byDate.matchesIncludeFile(text));
    }

    @Test
    void subfoldersFlagAndNestedFolders() throws Exception {
        File direct = file("docs/a.txt", 10, 1000000000000L);
        File deeper = file("docs/sub/b.txt", 10, 1000000000000L);
        File beside = file("other/c.txt", 10, 1000000000000L);
        File docs = dir.resolve("docs").toFile();
        Rule flat = rule(Rule.TYPE_INCLUDE);
        flat.setApplyToAllFolders(false);
        flat.setIncludeSubFolders(false);
        flat.addFolder(docs.getPath());
        // With subfolders off only files directly in docs match: docs/sub/b.txt is one level too
        // deep and other/c.txt lies outside.
        assertTrue(flat.matchesIncludeFile(direct));
        assertFalse(flat.matchesIncludeFile(deeper), "without subfolders");
        assertFalse(flat.matchesIncludeFile(beside));
        flat.setIncludeSubFolders(true);
        assertTrue(flat.matchesIncludeFile(deeper), "with subfolders");

        // an excluded subfolder leaves its parent alone; a folder holding an included file is looked into
        Rule skipSub = rule(Rule.TYPE_EXCLUDE);
        skipSub.setApplyToAllFolders(false);
        skipSub.setIncludeSubFolders(true);
        skipSub.addFolder(dir.resolve("docs/sub").toString());
        assertFalse(skipSub.matchesExcludeFile(docs));
        assertFalse(skipSub.matchesExcludeFile(direct));
        assertTrue(skipSub.matchesExcludeFile(deeper));
        Rule oneFile = rule(Rule.TYPE_INCLUDE);
        oneFile.setApplyToAllFolders(false);
        oneFile.setIncludeSubFolders(true);
        // The folder added is a single file; x.txt, which is never created, sits beside it in
        // docs/sub and is not matched.
        oneFile.addFolder(deeper.getPath());
        assertTrue(oneFile.matchesIncludeFile(dir.resolve("docs/sub").toFile()));
        assertFalse(oneFile.matchesIncludeFile(dir.resolve("docs/sub/x.txt").toFile()));
    }

    @Test
    void scanRootsAndRuleOrder() throws Exception {
        File direct = file("docs/a.txt", 10, 1000000000000L);
        File deeper = file("docs/sub/b.txt", 10, 1000000000000L);
        Rule all = rule(Rule.TYPE_INCLUDE);
        all.setApplyToAllFolders(false);
        all.setIncludeSubFolders(true);
        all.addFolder(dir.resolve("docs").toString());
        Rule flat = new Rule(2, "flat");
        flat.setType(Rule.TYPE_INCLUDE);
        flat.addFolder(dir.resolve("docs/sub").toString());
        Rule alsoFlat = new Rule(3, "also flat");
        alsoFlat.setType(Rule.TYPE_INCLUDE);
        alsoFlat.addFolder(dir.resolve("other").toString());
        // The rules are saved in the order flat, alsoFlat, all, and RuleManager reads them back
        // from the store rather than taking these objects.
        new RuleStore().saveRules(new Rule[] { flat, alsoFlat, all });
        RuleManager manager = new RuleManager();
        SortableNamedItem[] roots = manager.buildFileEntries();
        // docs/sub, from flat, lies inside docs, which all scans with its subfolders, so only docs
        // and other are roots, in that order, though the rule for docs was saved last.
        assertEquals(2, roots.length, "a folder inside a scanned one is not scanned again");
        assertEquals(dir.resolve("docs").toString(), roots[0].getLabel());
        assertTrue(roots[0].isSelected());
        assertEquals(dir.resolve("other").toString(), roots[1].getLabel());
        assertFalse(roots[1].isSelected());

        // the newest of two rules on the same file wins
        manager.addExcludeFile(deeper);
        assertEquals(RuleManager.TYPE_EXCLUDED_FILE, manager.matchFile(deeper));
        // direct is named by no file rule and keeps the TYPE_FILE result it gets through the
        // folder rules.
        assertEquals(RuleManager.TYPE_FILE, manager.matchFile(direct));
        manager.addIncludeFile(deeper);
        assertEquals(RuleManager.TYPE_FILE, manager.matchFile(deeper));
        // Saving an empty array leaves no rules in the store, so a RuleManager built later does
        // not pick these up.
        new RuleStore().saveRules(new Rule[0]);
    }

    @Test
    void rulesSurviveSaveAndLoad() {
        Rule rule = rule(Rule.TYPE_EXCLUDE);
        // The name and folders hold <, >, &, quotes and a space, which must come back unchanged
        // after a save and load.
        rule.setName("Skip <big> & \"odd\" files");
        rule.setApplyToAllFolders(false);
        rule.addFolder(dir.resolve("a b").toString());
        rule.addFolder(dir.resolve("c&d").toString());
        FileNameCriterion name = new FileNameCriterion();
        name.setOperator(FileNameCriterion.CONTAINS);
        name.setPatterns("tmp;~$");
        name.setCaseSensitive(true);
        rule.setNameFilter(name);
        FileSizeCriterion size = new FileSizeCriterion();
        size.setOperator(FileSizeCriterion.GREATER_THAN);
        size.setSizeKb(500);
        rule.setSizeFilter(size);

        new RuleStore().saveRules(new Rule[] { rule });
        Rule[] loaded = new RuleLoader().loadRules();

        assertEquals(1, loaded.length);
        Rule back = loaded[0];
        assertEquals(rule.getName(), back.getName());
        assertEquals(Rule.TYPE_EXCLUDE, back.getType());
        assertArrayEquals(rule.getFolders(), back.getFolders());
        // The patterns come back joined with a bare semicolon, just as they were set.
        assertEquals("tmp;~$", back.getNameFilter().joinPatterns());
        assertEquals(FileNameCriterion.CONTAINS, back.getNameFilter().getOperator());
        assertTrue(back.getNameFilter().isCaseSensitive());
        assertEquals(500, back.getSizeFilter().getSizeKb());
        assertNull(back.getDateFilter());
    }
}
