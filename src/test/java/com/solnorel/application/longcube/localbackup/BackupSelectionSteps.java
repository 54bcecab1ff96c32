package com.solnorel.application.longcube.localbackup;

import static com.solnorel.SwingDriver.await;
import static com.solnorel.SwingDriver.awaitPane;
import static com.solnorel.SwingDriver.awaitWindow;
import static com.solnorel.SwingDriver.click;
import static com.solnorel.SwingDriver.find;
import static com.solnorel.SwingDriver.later;
import static com.solnorel.SwingDriver.onEdt;
import static com.solnorel.SwingDriver.runOnEdt;

import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import com.solnorel.application.longcube.localbackup.ruleset.Rule;
import com.solnorel.application.longcube.localbackup.ruleset.RuleEditor;
import com.solnorel.application.longcube.localbackup.ruleset.RuleLoader;
import com.solnorel.ui.IconButton;

/**
 * The file-selection steps of {@link BackupProgramDriver} ({@code selection:<step>:<folder>}), run in the backup
 * program's JVM: what a user does on the "select files to back up" page and in the advanced rule editor.
 *
 * The folder holds docs/a.txt, docs/sub/b.log, docs/sub/c.txt, pics/p.jpg, pics/q.jpg and top.txt.
 */
final class BackupSelectionSteps {

    /** What the selection and the "No logs" rule let through: a.txt, c.txt, p.jpg and top.txt. */
    static final int COUNT = 4;
    static final long SIZE = 1000 + 20000 + 7000 + 2;

    private BackupSelectionSteps() {
    }

    static void run(String step, String folder) throws Exception {
        File dir = new File(folder);
        switch (step) {
            case "choose":
                choose(dir);
                break;
            case "kept":
                kept(dir);
                break;
            default:
                throw new IllegalArgumentException(step);
        }
    }

    /** B3, B4: from the summary's Files icon, tick folders and a single file, untick some, add a rule that
     * excludes a file type in the rule editor, OK; the count follows; a further change is undone. */
    private static void choose(File dir) throws Exception {
        ControlCenterFrame frame = awaitWindow(ControlCenterFrame.class);
        await("the backup view", () -> frame.getBackupView() != null && frame.getBackupView().isShowing());
        // the first view after the setup offers to save the key to a USB drive: not now
        answer(JOptionPane.NO_OPTION, "do_you_want_to_save_data_encryption_key_to_usb_flash_drive");
        clickFilesIcon(frame);
        BackupSelectionPanel page = awaitPage(frame);
        runOnEdt(() -> page.setRootDirectory(dir.getPath()));
        JTable list = list(page);
        tick(page, list, "docs", true);
        BackupProgramDriver.check(onEdt(() -> page.undoButton.isEnabled()), "a tick can be undone");
        tick(page, list, "pics", true);
        tick(page, list, "top.txt", true);
        tick(page, list, "pics", false);
        runOnEdt(() -> page.setRootDirectory(new File(dir, "pics").getPath()));
        tick(page, list, "p.jpg", true);

        // the advanced rule editor, from the page's button: a rule that excludes *.log everywhere
        later(page.ruleEditorButton::doClick);
        answer(JOptionPane.YES_OPTION, "do_you_really_want_to_open_the_advanced_backup_rule_editor");
        RuleEditor editor = awaitWindow(RuleEditor.class);
        click((AbstractButton) BackupProgramDriver.field(editor, "newRuleButton"));
        runOnEdt(() -> {
            ((JTextField) BackupProgramDriver.field(editor, "ruleNameField")).setText("No logs");
            ((AbstractButton) BackupProgramDriver.field(editor, "excludeRadio")).setSelected(true);
            ((AbstractButton) BackupProgramDriver.field(editor, "nameCheckBox")).setSelected(true);
            ((JComboBox<?>) BackupProgramDriver.field(editor, "nameOperatorCombo")).setSelectedItem("ends with");
            ((JTextField) BackupProgramDriver.field(editor, "nameFilterField")).setText(".log");
        });
        click((AbstractButton) BackupProgramDriver.field(editor, "saveRuleButton"));
        click((AbstractButton) BackupProgramDriver.field(editor, "okButton"));
        await("the editor to close", () -> !editor.isDisplayable());

        click(page.okButton);
        awaitCount(frame);

        // a change, undone: the count stays
        runOnEdt(() -> page.setRootDirectory(dir.getPath()));
        clickFilesIcon(frame);
        awaitPage(frame);
        tick(page, list, "docs", false);
        BackupProgramDriver.check(LocalBackupMain.getFileStatus(new File(dir, "docs")) == 0, "docs unticked");
        later(page.undoButton::doClick);
        answer(JOptionPane.YES_OPTION, "do_you_want_to_undo_backup_file_selection");
        await("the undo", () -> LocalBackupMain.getFileStatus(new File(dir, "docs")) != 0);
        click(page.okButton);
        awaitCount(frame);
    }

    /** After a restart: the same ticks and rules, and the same count. */
    private static void kept(File dir) throws Exception {
        ControlCenterFrame frame = awaitWindow(ControlCenterFrame.class);
        await("the backup view", () -> frame.getBackupView() != null && frame.getBackupView().isShowing());
        BackupProgramDriver.check(LocalBackupMain.getFileStatus(new File(dir, "top.txt")) == 2, "top.txt ticked");
        BackupProgramDriver.check(LocalBackupMain.getFileStatus(new File(dir, "pics/p.jpg")) == 2, "p.jpg ticked");
        BackupProgramDriver.check(LocalBackupMain.getFileStatus(new File(dir, "pics/q.jpg")) == 0, "q.jpg not ticked");
        BackupProgramDriver.check(LocalBackupMain.getFileStatus(new File(dir, "docs/a.txt")) == 2, "a.txt ticked");
        boolean rule = false;
        for (Rule r : new RuleLoader().loadRules()) {
            rule |= "No logs".equals(r.getName()) && r.getType() == Rule.TYPE_EXCLUDE;
        }
        BackupProgramDriver.check(rule, "the rule is kept");
        awaitCount(frame);
        // counted again from the disk, the same
        LocalBackupMain.setBooleanValue("backup.list.changed", true);
        runOnEdt(frame::showBackupPanel);
        awaitCount(frame);
    }

    private static void awaitCount(ControlCenterFrame frame) {
        await("the count " + COUNT, () -> !LocalBackupMain.getBackupListCalculator().isRunning()
            && !LocalBackupMain.isBackupListChanged()
            && LocalBackupMain.getIntValue("backup.list.number_of_files") == COUNT);
        BackupProgramDriver.check(LocalBackupMain.getLongValue("backup.list.file_size") == SIZE,
            "the size: " + LocalBackupMain.getLongValue("backup.list.file_size"));
        await("the summary shows the count", () -> frame.getBackupView().isShowing()
            && find(frame.getContentPane(), javax.swing.JLabel.class,
                l -> l.isShowing() && (COUNT + LocalizedStrings.localize("_files")).equals(l.getText())) != null);
    }

    /** Presses and releases the mouse on the summary's Files icon. */
    private static void clickFilesIcon(ControlCenterFrame frame) {
        IconButton icon = onEdt(() -> find(frame.getContentPane(), IconButton.class, b -> b.isShowing()
            && LocalizedStrings.localize("click_to_select_files_to_back_up").equals(b.getToolTipText())));
        runOnEdt(() -> {
            for (int id : new int[] {MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
                icon.dispatchEvent(new MouseEvent(icon, id, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
            }
        });
    }

    private static BackupSelectionPanel awaitPage(ControlCenterFrame frame) {
        AtomicReference<BackupSelectionPanel> page = new AtomicReference<>();
        await("the selection page", () -> {
            page.set(find(frame.getContentPane(), BackupSelectionPanel.class, p -> p.isShowing()));
            return page.get() != null;
        });
        return page.get();
    }

    private static JTable list(BackupSelectionPanel page) {
        return (JTable) BackupProgramDriver.field(BackupProgramDriver.field(page.fileTree, "fileListPane"), "fileTable");
    }

    /** Clicks the tick box of the named row in the file list. */
    @SuppressWarnings("unchecked")
    private static void tick(BackupSelectionPanel page, JTable table, String name, boolean on) {
        Object pane = BackupProgramDriver.field(page.fileTree, "fileListPane");
        await("the row " + name, () -> row((List<File>) BackupProgramDriver.field(pane, "fileList"), name) >= 0);
        runOnEdt(() -> {
            int row = row((List<File>) BackupProgramDriver.field(pane, "fileList"), name);
            table.clearSelection();
            table.setValueAt(on, table.convertRowIndexToView(row), 0);
        });
        await("the tick on " + name, () -> (LocalBackupMain.getFileStatus(
            ((List<File>) BackupProgramDriver.field(pane, "fileList")).get(row((List<File>) BackupProgramDriver.field(pane, "fileList"), name))) == 2) == on);
    }

    private static int row(List<File> files, String name) {
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** Waits for the question with the text of the key and gives it the answer. */
    private static void answer(int option, String key) {
        String text = LocalizedStrings.localize(key);
        JOptionPane pane = awaitPane(p -> text.equals(p.getMessage()));
        runOnEdt(() -> pane.setValue(option));
    }

}
