package com.solnorel.application.longcube.localbackup.ruleset;

import static org.junit.jupiter.api.Assertions.*;

import com.solnorel.application.longcube.mediacenter.TestHosts;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The include and exclude rules: their criteria, their folders, and rules.xml. */
class RuleMatchingTest {

    static {
        TestHosts.init();
    }

    @TempDir
    Path dir;

    private File file(String name, int bytes, long modified) throws Exception {
        Path p = dir.resolve(name);
        Files.createDirectories(p.getParent());
        Files.write(p, new byte[bytes]);
        File f = p.toFile();
        f.setLastModified(modified);
        return f;
    }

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
        assertTrue(bySize.matchesIncludeFile(photo));
        assertFalse(bySize.matchesIncludeFile(text));
        size.setOperator(FileSizeCriterion.GREATER_THAN);
        assertTrue(bySize.matchesIncludeFile(text));

        Rule byDate = rule(Rule.TYPE_INCLUDE);
        FileDateCriterion date = new FileDateCriterion();
        date.setOperator(FileDateCriterion.BEFORE);
        date.setModifiedTime(1200000000000L);
        byDate.setDateFilter(date);
        assertTrue(byDate.matchesIncludeFile(photo));
        assertFalse(byDate.matchesIncludeFile(text));
        date.setOperator(FileDateCriterion.AFTER);
        assertTrue(byDate.matchesIncludeFile(text));
    }

    @Test
    void folderWithSubfolders() throws Exception {
        File inside = file("docs/sub/a.txt", 10, 1000000000000L);
        File outside = file("other/a.txt", 10, 1000000000000L);
        Rule rule = rule(Rule.TYPE_INCLUDE);
        rule.setApplyToAllFolders(false);
        rule.setIncludeSubFolders(true);
        rule.addFolder(dir.resolve("docs").toString());
        assertTrue(rule.matchesIncludeFile(inside));
        assertFalse(rule.matchesIncludeFile(outside));
        assertTrue(rule.matchesIncludedFolder(dir.resolve("docs").toFile()));
        assertFalse(rule.matchesIncludedFolder(dir.resolve("other").toFile()));
    }

    @Test
    void rulesSurviveSaveAndLoad() {
        Rule rule = rule(Rule.TYPE_EXCLUDE);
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
        assertEquals("tmp;~$", back.getNameFilter().joinPatterns());
        assertEquals(FileNameCriterion.CONTAINS, back.getNameFilter().getOperator());
        assertTrue(back.getNameFilter().isCaseSensitive());
        assertEquals(500, back.getSizeFilter().getSizeKb());
        assertNull(back.getDateFilter());
    }
}
