/*
 * Tests of the Diff program's window, each starting from a fresh DiffWindow and two temporary
 * files: left has four lines, and right has one line changed to upper case and one line added.
 * Actions that open a modal dialog are queued with later; the dialog is then awaited, filled and
 * confirmed on the event thread. Every comparison is judged by waiting for the status label to
 * read "Difference: n/m". Window fields are read directly, so the tests depend on their names, and
 * all windows are disposed after each test.
 */
package com.solnorel.application.longcube.diff;

import static com.solnorel.SwingDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JTextPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of the Diff program, through the window that DiffMain opens. */
class DiffWindowTest {

    @TempDir
    Path dir;
    DiffWindow window;
    String left;
    String right;

    @BeforeEach
    void start() throws Exception {
        // The window is built on the event thread, then awaited until it shows.
        onEdt(() -> new DiffMain());
        window = awaitWindow(DiffWindow.class);
        // Left and right differ in two places, beta to BETA and the added epsilon, so comparing
        // them reads 1/2.
        left = write("left.txt", "alpha\nbeta\ngamma\ndelta\n");
        right = write("right.txt", "alpha\nBETA\ngamma\ndelta\nepsilon\n");
    }

    @AfterEach
    void close() {
        disposeAll();
    }

    private String write(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text).toString();
    }

    /** Picks two files in the file selection dialog that the button opens and presses Compare. */
    private void pick(AbstractButton opener, String file1, String file2) {
        // Queued without waiting, because the opener shows the modal file dialog and a waiting
        // click would block here.
        later(opener::doClick);
        FileSelectionDialog dialog = awaitWindow(FileSelectionDialog.class);
        // Both paths are set before Compare is pressed, all in one event-thread task.
        runOnEdt(() -> {
            dialog.file1Field.setText(file1);
            dialog.file2Field.setText(file2);
            dialog.compareButton.doClick();
        });
    }

    private void compare(String file1, String file2, int differences) {
        pick(window.selectFilesButton, file1, file2);
        // A new comparison selects its first difference, so the status reads 1 of the expected
        // count.
        awaitStatus("Difference: 1/" + differences);
    }

    private void awaitStatus(String text) {
        await(text, () -> window.diffCountLabel.getText().equals(text));
    }

    /**
     * Feeds a synthetic focus-gained event straight to the pane's listeners, so the later copy,
     * find and go-to-line actions in these tests act on this pane without it owning real keyboard
     * focus.
     */
    private void focus(JTextPane pane) {
        runOnEdt(() -> {
            for (FocusListener l : pane.getFocusListeners()) {
                l.focusGained(new FocusEvent(pane, FocusEvent.FOCUS_GAINED));
            }
        });
    }

    @Test
    void comparesPickedFilesAndRefreshesTheLastPairPickedFromTheMenu() throws Exception {
        compare(left, right, 2);
        assertTrue(onEdt(() -> window.leftPane.getText()).startsWith("alpha\nbeta\n"));
        assertTrue(onEdt(() -> window.rightPane.getText()).contains("BETA"));

        String third = write("third.txt", "alpha\nbeta\ngamma\ndelta\nzeta\n");
        // Picked through the menu item this time; left against third differs only by the added
        // zeta, so 1/1.
        pick(window.selectFilesItem, left, third);
        awaitStatus("Difference: 1/1");
        // Rewriting third changes alpha and gamma as well, so Refresh, which compares the last
        // pair again, finds 3.
        write("third.txt", "ALPHA\nbeta\nGAMMA\ndelta\nzeta\n");
        click(window.refreshButton);
        awaitStatus("Difference: 1/3");
    }

    @Test
    void navigatesDifferencesByButtonsAndMenu() throws Exception {
        // With ALPHA and GAMMA changed plus the added epsilon, the comparison has 3 differences.
        write("right.txt", "ALPHA\nbeta\nGAMMA\ndelta\nepsilon\n");
        compare(left, right, 3);
        // First is disabled at the first difference, and Next is disabled at the last.
        assertFalse(window.firstDiffButton.isEnabled());
        click(window.nextDiffButton);
        awaitStatus("Difference: 2/3");
        click(window.lastDiffButton);
        awaitStatus("Difference: 3/3");
        assertFalse(window.nextDiffButton.isEnabled());
        click(window.prevDiffButton);
        awaitStatus("Difference: 2/3");
        click(window.firstDiffButton);
        awaitStatus("Difference: 1/3");
        click(window.lastItem);
        awaitStatus("Difference: 3/3");
        click(window.firstItem);
        awaitStatus("Difference: 1/3");
        click(window.nextItem);
        awaitStatus("Difference: 2/3");
        click(window.previousItem);
        awaitStatus("Difference: 1/3");
        // Current, by button and by menu, stays on the selected difference, and the line label
        // then reads 1 of 5.
        click(window.currentButton);
        click(window.currentItem);
        awaitStatus("Difference: 1/3");
        assertEquals("Line: 1/5", onEdt(() -> window.lineLabel.getText()));
    }

    @Test
    void detailsShowSizesAndDates() {
        compare(left, right, 2);
        assertFalse(window.leftInfoPanel.isVisible());
        click(window.detailsToggle);
        assertTrue(window.leftInfoPanel.isVisible());
        // The left file is alpha, beta, gamma and delta, each followed by a newline: 6 + 5 + 6 + 6
        // = 23 bytes.
        assertEquals("Size: 23 bytes", onEdt(() -> window.leftSizeLabel.getText()));
        assertTrue(onEdt(() -> window.rightModifiedLabel.getText()).startsWith("Modified: "));
        click(window.detailsToggle);
        assertFalse(window.leftInfoPanel.isVisible());
    }

    @Test
    void copiesTheSelectionFromMenuAndRightClick() throws Exception {
        compare(left, right, 2);
        focus(window.rightPane);
        // Offsets 6 to 10 follow "alpha\n" and cover BETA in the right pane.
        runOnEdt(() -> window.rightPane.select(6, 10));
        click(window.copyItem);
        assertEquals("BETA", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

        // Offsets 11 to 16 skip the newline after BETA and cover gamma.
        runOnEdt(() -> window.rightPane.select(11, 16));
        // A right-button press at (5, 5), flagged as a popup trigger, opens the context menu. Its
        // Copy item is looked up under the layered pane, where Swing places a popup that fits
        // inside the window.
        runOnEdt(() -> window.rightPane.dispatchEvent(new MouseEvent(window.rightPane, MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(), 0, 5, 5, 1, true, MouseEvent.BUTTON3)));
        JMenuItem popupCopy = onEdt(() -> find(window.getLayeredPane(), JMenuItem.class,
                item -> item.isShowing() && item.getText().equals("Copy")));
        click(popupCopy);
        assertEquals("gamma", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }

    @Test
    void findsTextThenFindNextReportsNoMore() {
        compare(left, right, 2);
        focus(window.leftPane);
        later(window.findItem::doClick);
        FindDialog find = awaitWindow(FindDialog.class);
        runOnEdt(() -> {
            find.textField.setText("delta");
            find.findNextButton.doClick();
        });
        // Find Next in the dialog selects the only delta in the left pane.
        assertEquals("delta", onEdt(() -> window.leftPane.getSelectedText()));
        // delta occurs once, so a second Find Next shows a modal message; hence later.
        later(window.findNextItem::doClick);
        assertEquals("Cannot find 'delta'", answerMessage());
    }

    @Test
    void goesToALineTypedAsDigitsOnly() throws Exception {
        compare(left, right, 2);
        focus(window.leftPane);
        later(window.goToLineItem::doClick);
        GoToLineDialog dialog = awaitWindow(GoToLineDialog.class);
        runOnEdt(() -> {
            // Typing x4y keeps only the digit, so the field holds 4.
            dialog.lineField.replaceSelection("x4y");
            assertEquals("4", dialog.lineField.getText());
            dialog.okButton.doClick();
        });
        await("line 4", () -> window.lineLabel.getText().equals("Line: 4/5"));
    }

    @Test
    void aboutOpensItsDialog() {
        later(window.aboutMenuItem::doClick);
        JDialog about = awaitWindow(AboutDialog.class);
        assertEquals("About SimpleDiff", about.getTitle());
    }

    @Test
    void reportsEmptyMissingBinaryAndIdenticalFiles() throws Exception {
        later(window.selectFilesButton::doClick);
        FileSelectionDialog dialog = awaitWindow(FileSelectionDialog.class);
        // Compare with both paths empty reports the first field.
        later(dialog.compareButton::doClick);
        assertEquals("File 1 path is empty.", answerMessage());
        String missing = dir.resolve("missing.txt").toString();
        runOnEdt(() -> dialog.file1Field.setText(missing));
        // With file 1 set to a path that does not exist, the message names that path.
        later(dialog.compareButton::doClick);
        assertEquals("File " + missing + " does not exist.", answerMessage());
        runOnEdt(() -> dialog.cancelButton.doClick());

        // Refresh before any pair has been compared has nothing to reload.
        later(window.refreshButton::doClick);
        assertEquals("No files have been selected.", answerMessage());

        // A single line one character longer than LineDiff.MAX_LINE_LENGTH makes opening the file
        // fail.
        String binary = write("binary.dat", "x".repeat(LineDiff.MAX_LINE_LENGTH + 1));
        pick(window.selectFilesButton, left, binary);
        assertTrue(answerMessage().startsWith("File open failed: "));

        // A real comparison comes first, so the identical pair must reset the status to 0/0.
        compare(left, right, 2);
        pick(window.selectFilesButton, left, left);
        assertEquals("The two files are identical.", answerMessage());
        awaitStatus("Difference: 0/0");
    }

    @Test
    void versionDialogNamesAMissingFile() {
        // DiffDialog is built on the event thread with an ownerless JDialog as parent;
        // startComparison is queued because its error box is modal.
        DiffDialog dialog = onEdt(() -> new DiffDialog(new JDialog((Frame) null)));
        java.io.File missing = dir.resolve("gone.txt").toFile();
        later(() -> dialog.startComparison(missing, missing));
        assertEquals("File " + missing.getPath() + " does not exist.", answerMessage());
    }
}
