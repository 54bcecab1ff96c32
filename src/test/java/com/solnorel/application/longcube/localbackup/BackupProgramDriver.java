/*
 * Command-line driver for the backup program's user interface, running in the same JVM as the
 * program. main starts the program, then dispatches each step argument by the text before its
 * first colon, either to a method here or to BackupRunSteps, BackupSelectionSteps or
 * HistoryReportsTest. It appends one line per step to the result file, and the first failure ends
 * the run. The steps reach private buttons, pages and methods through the reflective helpers field
 * and call, and read screens as the joined text of their showing labels and text areas. All
 * component work happens on the event thread through SwingDriver.
 */
package com.solnorel.application.longcube.localbackup;

import static com.solnorel.SwingDriver.await;
import static com.solnorel.SwingDriver.awaitPane;
import static com.solnorel.SwingDriver.awaitWindow;
import static com.solnorel.SwingDriver.click;
import static com.solnorel.SwingDriver.find;
import static com.solnorel.SwingDriver.onEdt;
import static com.solnorel.SwingDriver.runOnEdt;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import com.solnorel.application.longcube.localbackup.options.OptionsPanel;
import com.solnorel.application.longcube.localbackup.options.SetupWizard;

/**
 * Runs in the backup program's own JVM (started by {@link LocalBackupMainTest}): starts the program by its main
 * class, then does what a user does in its windows, step by step, writing one line per step to a result file
 * ("OK step" or "FAIL step: why"). Exits 0 when every step passed.
 *
 * Arguments: the result file, then the steps: {@code wizard:<drive>:<password>}, {@code summary},
 * {@code settings}, {@code about}, {@code password:<password>}, {@code hide-until-shown}, {@code close}.
 */
public final class BackupProgramDriver {

    /**
     * Result file from the first argument; it is set before any step so report can append to it.
     */
    private static Path results;
    /**
     * Set only by a failed step; the exit code is taken from it.
     */
    private static boolean failed = false;

    public static void main(String[] args) throws Exception {
        results = Path.of(args[0]);
        // Called with no arguments. The steps below run only once this call has returned, and each
        // one waits for the windows it needs.
        LocalBackupMain.main(new String[0]);
        for (int i = 1; i < args.length; i++) {
            String step = args[i];
            try {
                run(step);
                report("OK " + step);
            } catch (Throwable t) {
                failed = true;
                StringWriter trace = new StringWriter();
                t.printStackTrace(new PrintWriter(trace));
                // The stack trace has its own line breaks, so a FAIL entry spans several lines of
                // the file; it is the last entry, as the loop stops here.
                report("FAIL " + step + ": " + trace);
                break;
            }
        }
        // Exits explicitly, since the program's open windows would otherwise keep the JVM running.
        System.exit(failed ? 1 : 0);
    }

    private static void report(String line) throws IOException {
        // With CREATE and APPEND, the first line creates the file and each later line adds to it.
        Files.writeString(results, line + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE,
            StandardOpenOption.APPEND);
    }

    /**
     * Throws AssertionError, which main records as a failed step.
     */
    static void check(boolean condition, String what) {
        if (!condition) {
            throw new AssertionError(what);
        }
    }

    private static void run(String step) throws Exception {
        // Splits into at most three parts, so only the last argument may contain colons:
        // wizard:/mnt/d:pa:ss gives drive /mnt/d and password pa:ss. A step without an argument
        // gives one part.
        String[] parts = step.split(":", 3);
        switch (parts[0]) {
            case "wizard":
                wizard(new File(parts[1]), parts[2]);
                break;
            case "summary":
                summary();
                break;
            case "settings":
                settings();
                break;
            case "about":
                about();
                break;
            case "password":
                // Both a right and a wrong password are tried, so a check that accepts anything
                // fails.
                check(LocalBackupMain.checkPassword(parts[1].toCharArray()), "the stored password verifies");
                check(!LocalBackupMain.checkPassword("wrong password".toCharArray()), "a wrong one does not");
                check(LocalBackupMain.getBooleanValue("config_initialized"), "the configuration is done");
                break;
            case "hide-until-shown":
                hideUntilShown();
                break;
            case "close":
                // Reported before closing: if closing ends the JVM, no line after this one would
                // be written.
                report("OK close");
                ControlCenterFrame frame = mainWindow();
                // Sends the same event that the window's close box sends.
                runOnEdt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
                // If the program is still running after 20 s, the step fails.
                Thread.sleep(20000);
                throw new AssertionError("the program did not exit");
            case "backup":
                // The argument is optional here: backup:now has two parts and passes an empty one.
                BackupRunSteps.run(parts[1], parts.length > 2 ? parts[2] : "");
                break;
            case "selection":
                BackupSelectionSteps.run(parts[1], parts[2]);
                break;
            case "history":
                HistoryReportsTest.inTheProgram(Path.of(parts[1]));
                break;
            default:
                throw new IllegalArgumentException(step);
        }
    }

    /** B1: a new backup through every page of the setup wizard. */
    private static void wizard(File drive, String password) throws Exception {
        // Waits for the setup wizard; its Next button, fetched by reflection, serves every page.
        SetupWizard wizard = awaitWindow(SetupWizard.class);
        AbstractButton next = (AbstractButton) field(wizard, "nextButton");
        click(next); // mode: "Start a new backup", licence agreed

        // destination: the drive that the drive chooser would hand back is given to the page directly
        Object destinationPage = field(wizard, "destinationPage");
        // Calls the page's private scanDestination(File) on the event thread, skipping the drive
        // chooser.
        runOnEdt(() -> call(destinationPage, "scanDestination", drive));
        check(onEdt(() -> allText(wizard)).contains(drive.getName()), "the page shows the drive");
        click(next);

        // files: none ticked yet; the wizard asks whether to select some now, and the answer is no
        com.solnorel.SwingDriver.later(() -> next.doClick());
        answer(JOptionPane.NO_OPTION);

        // password, twice
        JPasswordField[] fields = onEdt(() -> passwordFields(wizard));
        runOnEdt(() -> {
            fields[0].setText(password);
            fields[1].setText(password);
        });
        click(next);
        // finish
        await("the finish page", () -> allText(wizard).contains(LocalizedStrings.localize("LongCube_Backup_setup_is_complete")));
        click(next);
        // Disposal, not just hiding, marks the wizard as closed.
        await("the wizard to close", () -> !wizard.isDisplayable());
        ControlCenterFrame frame = mainWindow();
        check(frame.isShowing(), "the control center shows");
        check(LocalBackupMain.getBooleanValue("config_initialized"), "configured");
        // The stored destination must equal the drive's absolute path.
        check(drive.getAbsolutePath().equals(LocalBackupMain.getBackupDestination()), "the destination is kept");
        check(LocalBackupMain.checkPassword(password.toCharArray()), "the password is kept");
    }

    /** B2: the Backup tab shows the last result, the schedule, the file count and the storage. */
    private static void summary() {
        ControlCenterFrame frame = mainWindow();
        // The summary is read only once the backup view shows.
        await("the backup view", () -> frame.getBackupView() != null && frame.getBackupView().isShowing());
        String text = onEdt(() -> allText(frame));
        check(text.contains(LocalizedStrings.localize("no_backup_history_information")), "no backup yet: " + text);
        check(text.contains(LocalizedStrings.localize("Next_backup_colon_")), "the next backup: " + text);
        // Looks for a zero count followed by the localized files suffix.
        check(text.contains("0" + LocalizedStrings.localize("_files")), "the file count: " + text);
        // The storage is matched by the destination folder's name alone.
        check(text.contains(new File(LocalBackupMain.getBackupDestination()).getName()), "the storage: " + text);
    }

    /** B5: every settings page opens; a change is saved with OK and dropped with Cancel. */
    private static void settings() {
        ControlCenterFrame frame = mainWindow();
        // Each page from TAB_BACKUP to TAB_GENERAL is opened and must yield a showing
        // OptionsPanel.
        for (int page = OptionsPanel.TAB_BACKUP; page <= OptionsPanel.TAB_GENERAL; page++) {
            // Effectively final copy of the loop index for the lambda.
            int shown = page;
            runOnEdt(() -> frame.showOptionsPanel(shown));
            OptionsPanel options = onEdt(() -> find(frame.getContentPane(), OptionsPanel.class, p -> p.isShowing()));
            check(options != null, "settings page " + page + " shows");
        }
        // schedule: no backups on Mondays; history: 20 entries; OK
        runOnEdt(() -> frame.showOptionsPanel(OptionsPanel.TAB_SCHEDULE));
        OptionsPanel options = onEdt(() -> find(frame.getContentPane(), OptionsPanel.class, p -> p.isShowing()));
        JCheckBox monday = onEdt(() -> find(options, JCheckBox.class,
            c -> c.getText().equals(LocalizedStrings.localize("Monday"))));
        runOnEdt(() -> monday.setSelected(false));
        // Both changes are made in the same panel before a single OK, so OK must save the schedule
        // page and the general page together.
        runOnEdt(() -> options.showPage(OptionsPanel.TAB_GENERAL));
        // The first showing text field of the general page is taken as the history limit.
        JTextField limit = onEdt(() -> find(options, JTextField.class, f -> f.isShowing()));
        runOnEdt(() -> limit.setText("20"));
        // click waits for the OK handler on the event thread, so the saved values can be read
        // right after it.
        click((AbstractButton) field(options, "okButton"));
        check(!LocalBackupMain.getBooleanValue("schedule.monday"), "Monday saved");
        check(LocalBackupMain.getIntValue("log.num_max_entries") == 20, "history size saved");
        // After OK the frame goes back to the backup view.
        await("the backup view again", () -> frame.getBackupView() != null && frame.getBackupView().isShowing());

        // the same change, cancelled
        runOnEdt(() -> frame.showOptionsPanel(OptionsPanel.TAB_SCHEDULE));
        OptionsPanel again = onEdt(() -> find(frame.getContentPane(), OptionsPanel.class, p -> p.isShowing()));
        JCheckBox tuesday = onEdt(() -> find(again, JCheckBox.class,
            c -> c.getText().equals(LocalizedStrings.localize("Tuesday"))));
        runOnEdt(() -> tuesday.setSelected(false));
        // Cancel must drop the unticked Tuesday, so the stored value is expected to stay true.
        click((AbstractButton) field(again, "cancelButton"));
        check(LocalBackupMain.getBooleanValue("schedule.tuesday"), "Tuesday unchanged");
    }

    /** B15: Help and Support offers the online help and About; About opens and closes with OK. */
    private static void about() {
        ControlCenterFrame frame = mainWindow();
        AbstractButton aboutItem = (AbstractButton) field(frame, "aboutItem");
        // The online help item is only checked to exist, not opened.
        check(field(frame, "onlineHelpItem") != null, "online help item");
        // Queued because About opens a modal dialog.
        com.solnorel.SwingDriver.later(aboutItem::doClick);
        AboutDialog about = awaitWindow(AboutDialog.class);
        // The about text may be in the dialog's labels or in its title; either one passes.
        check(onEdt(() -> allText(about)).contains(LocalizedStrings.localize("about_longcube_backup"))
            || about.getTitle().equals(LocalizedStrings.localize("about_longcube_backup")), "the about box");
        click((AbstractButton) field(about, "okButton"));
        await("the about box to close", () -> !about.isShowing());
    }

    /** Single instance: the window is hidden (as while a backup runs) until a second start shows it. */
    private static void hideUntilShown() throws Exception {
        ControlCenterFrame frame = mainWindow();
        // Hides the window as a running backup would.
        runOnEdt(frame::hideWindow);
        // Writes a HIDDEN line to the results as soon as the window is hidden, before the wait
        // begins.
        report("HIDDEN");
        // The window has 40 s to show again; its state is polled every 100 ms on the event thread.
        long end = System.currentTimeMillis() + 40000;
        while (!onEdt(frame::isShowing)) {
            check(System.currentTimeMillis() < end, "shown again by the second start");
            Thread.sleep(100);
        }
    }

    private static ControlCenterFrame mainWindow() {
        return awaitWindow(ControlCenterFrame.class);
    }

    /** Waits for a question box and gives it the answer. */
    private static void answer(int option) {
        // Takes the first showing option pane, whatever it asks, and sets the answer on the event
        // thread, which closes it.
        JOptionPane pane = awaitPane(p -> true);
        runOnEdt(() -> pane.setValue(option));
    }

    private static JPasswordField[] passwordFields(Container root) {
        List<JPasswordField> list = new ArrayList<>();
        collect(root, JPasswordField.class, list);
        // Fails the step when there are fewer than two fields; any extra fields are ignored.
        check(list.size() >= 2, "two password fields");
        return new JPasswordField[] {list.get(0), list.get(1)};
    }

    /** The texts of the showing labels and text areas under a container, one a line. */
    private static String allText(Container root) {
        // Gathers every component; only labels and text areas add text, and only when they are
        // showing and their text is not null.
        List<JComponent> parts = new ArrayList<>();
        collect(root, JComponent.class, parts);
        StringBuilder text = new StringBuilder();
        for (JComponent part : parts) {
            String value = null;
            if (part instanceof JLabel) {
                value = ((JLabel) part).getText();
            } else if (part instanceof JTextArea) {
                value = ((JTextArea) part).getText();
            }
            if (value != null && part.isShowing()) {
                text.append(value).append('\n');
            }
        }
        return text.toString();
    }

    /**
     * Depth-first with the root itself excluded, so components inside nested panels are gathered
     * too.
     */
    private static <T extends Component> void collect(Container root, Class<T> type, List<T> into) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                into.add(type.cast(c));
            }
            if (c instanceof Container) {
                collect((Container) c, type, into);
            }
        }
    }

    static Object field(Object owner, String name) {
        // Walks up from the runtime class, so inherited private fields are found; a field in a
        // subclass hides one of the same name further up.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                // Fails the step if the field cannot be read even after setAccessible.
                throw new IllegalStateException(e);
            }
        }
        // Reached when no class in the chain declares the name.
        throw new IllegalArgumentException(name);
    }

    static void call(Object owner, String name, File argument) {
        try {
            // Unlike field, this searches only the runtime class's own methods, and only one
            // taking exactly one File parameter.
            Method m = owner.getClass().getDeclaredMethod(name, File.class);
            m.setAccessible(true);
            m.invoke(owner, argument);
        } catch (ReflectiveOperationException e) {
            // This also covers an exception thrown by the method itself, which arrives wrapped by
            // invoke.
            throw new IllegalStateException(e);
        }
    }
}
