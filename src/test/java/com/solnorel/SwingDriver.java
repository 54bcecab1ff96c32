/*
 * Helpers that let a test thread work Swing the way a user would, while every read and change of
 * components happens on the event dispatch thread. onEdt is the core: runOnEdt, click, disposeAll
 * and each poll of await go through it and block until the task has run. later queues work without
 * waiting, so the test thread stays free when an action opens a modal dialog. The waiting helpers
 * poll the window list and component trees with find until something shows or the timeout passes,
 * and answerMessage closes the box it finds by setting its value.
 */
package com.solnorel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Drives Swing windows from a test thread, as a user would: clicks, waits for dialogs, answers them. */
public final class SwingDriver {

    /**
     * Limit for each await call, checked between polls: 15 000 ms.
     */
    private static final long TIMEOUT_MS = 15000;

    private SwingDriver() {
    }

    /**
     * Runs the task on the event thread and waits. An exception from the task is caught there and
     * rethrown here wrapped in IllegalStateException, as are interruption or invocation failures
     * of the wait itself. Must not be called from the event thread, where invokeAndWait refuses to
     * run.
     */
    public static <T> T onEdt(Callable<T> task) {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.set(task.call());
                } catch (Exception e) {
                    failure.set(e);
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (failure.get() != null) {
            throw new IllegalStateException(failure.get());
        }
        return result.get();
    }

    public static void runOnEdt(Runnable task) {
        onEdt(() -> {
            task.run();
            return null;
        });
    }

    /** Runs on the event thread without waiting, for actions that open a modal dialog. */
    public static void later(Runnable action) {
        SwingUtilities.invokeLater(action);
    }

    /**
     * Blocks until doClick returns, so a button whose action opens a modal dialog would hang the
     * test; such buttons go through later instead.
     */
    public static void click(AbstractButton button) {
        runOnEdt(button::doClick);
    }

    /**
     * Evaluates the condition on the event thread every 50 ms. It is always tried at least once,
     * and the deadline is looked at only after a false result, so a condition that turns true at
     * the last poll still passes.
     */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!onEdt(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(50);
        }
    }

    /** Waits for a showing window of the given type. */
    public static <T extends Window> T awaitWindow(Class<T> type) {
        AtomicReference<T> found = new AtomicReference<>();
        // The match is stored from inside the event-thread poll because await returns only a
        // boolean; the first showing window in getWindows order wins.
        await("a " + type.getSimpleName(), () -> {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    found.set(type.cast(w));
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    /** Waits for a showing message or question box that the test accepts. */
    public static JOptionPane awaitPane(Predicate<JOptionPane> which) {
        AtomicReference<JOptionPane> found = new AtomicReference<>();
        await("a message box", () -> {
            for (Window w : Window.getWindows()) {
                // Only dialogs are searched, since message boxes are shown in one.
                if (w instanceof Dialog && w.isShowing()) {
                    JOptionPane pane = find((Dialog) w, JOptionPane.class, which);
                    if (pane != null) {
                        found.set(pane);
                        return true;
                    }
                }
            }
            return false;
        });
        return found.get();
    }

    /** Waits for a message box, returns its text and closes it with OK. */
    public static String answerMessage() {
        JOptionPane pane = awaitPane(p -> true);
        return onEdt(() -> {
            String text = String.valueOf(pane.getMessage());
            // Setting the value closes the box, as the dialog that JOptionPane builds hides itself
            // when its value changes; the text is read before that.
            pane.setValue(JOptionPane.OK_OPTION);
            return text;
        });
    }

    /** The first component of a type under a container that the test accepts, or null. */
    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        // Depth-first: a matching container is returned before anything inside it. Callers run
        // this on the event thread.
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T inner = find((Container) c, type, test);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    public static void disposeAll() {
        runOnEdt(() -> {
            // Every window the toolkit knows, hidden ones too, so no window of one test is left
            // behind for the next.
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the pause ends early; callers simply keep
            // looping.
            Thread.currentThread().interrupt();
        }
    }
}
