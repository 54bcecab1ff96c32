/*
 * Checks three shared Swing pieces: a check box with a partial state, a date picker dialog and the
 * background task base classes. The first two run on the event thread through SwingDriver, while
 * the task test waits on a latch from the test thread. Every window is disposed after each test.
 */
package com.solnorel.ui;

import static com.solnorel.SwingDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.GregorianCalendar;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Rules of the shared controls that the backup program's screens rest on. */
class UiControlsTest {

    @AfterEach
    void close() {
        disposeAll();
    }

    @Test
    void triStateCheckBoxLosesItsPartialStateWhenTickedOrUnticked() {
        runOnEdt(() -> {
            TriStateCheckBox box = new TriStateCheckBox();
            // Partial and selected are separate flags: turning partial on leaves selected off, and
            // setSelected clears partial whether it is given true or false.
            box.setPartiallySelected(true);
            assertTrue(box.isPartiallySelected());
            assertFalse(box.isSelected());
            box.setSelected(true);
            assertFalse(box.isPartiallySelected());
            assertTrue(box.isSelected());
            box.setPartiallySelected(true);
            box.setSelected(false);
            assertFalse(box.isPartiallySelected());
            assertFalse(box.isSelected());
        });
    }

    @Test
    void datePickerGivesTheShownDateAfterOkAndNothingAfterCancelOrBadInput() {
        // GregorianCalendar counts months from zero, so 1 is February 29, 2024. The dialog's month
        // field counts from one: typing 3 below gives calendar month 2, March.
        long millis = new GregorianCalendar(2024, 1, 29, 17, 46, 4).getTimeInMillis();
        DatePickerDialog ok = onEdt(() -> new DatePickerDialog(new JDialog()));
        // The extra 250 ms are missing from the expected date after OK, so the result holds whole
        // seconds only.
        runOnEdt(() -> ok.setDateMillis(millis + 250));
        // Setting a date does not select it; getSelectedDate stays null until OK is pressed.
        assertNull(ok.getSelectedDate());
        runOnEdt(() -> {
            ok.dayField.setText("1");
            ok.monthField.setText("3");
            ok.okButton.doClick();
        });
        assertEquals(new GregorianCalendar(2024, 2, 1, 17, 46, 4).getTime(), ok.getSelectedDate());

        DatePickerDialog cancel = onEdt(() -> new DatePickerDialog(new JDialog()));
        runOnEdt(() -> {
            cancel.setDateMillis(millis);
            cancel.cancelButton.doClick();
        });
        assertNull(cancel.getSelectedDate());

        DatePickerDialog bad = onEdt(() -> new DatePickerDialog(new JDialog()));
        runOnEdt(() -> {
            bad.setDateMillis(millis);
            // A year that is not a number makes OK show the invalid-format message. No date is
            // selected and the dialog stays displayable.
            bad.yearField.setText("year");
        });
        later(bad.okButton::doClick);
        assertEquals("The date/time format is invalid.", answerMessage());
        assertNull(bad.getSelectedDate());
        assertTrue(onEdt(bad::isDisplayable));
    }

    @Test
    void backgroundTaskRunsTheWorkItsSubclassOverridesOnAThreadOfItsOwn() throws Exception {
        // One count per override. Each override counts down even on the wrong thread, so a call
        // that never happens times out after 10 seconds, while a call on the test thread leaves
        // its name out of ran.
        CountDownLatch done = new CountDownLatch(3);
        Set<String> ran = ConcurrentHashMap.newKeySet();
        Thread caller = Thread.currentThread();
        class Probe {
            Object note(String name) {
                if (Thread.currentThread() != caller) {
                    ran.add(name);
                }
                done.countDown();
                return null;
            }
        }
        Probe probe = new Probe();
        // BackgroundTask is tested twice, once overriding construct and once overriding doWork,
        // and each hook must run off the caller's thread.
        new BackgroundTask() {
            @Override
            public Object construct() {
                return probe.note("construct");
            }
        }.start();
        new BackgroundTask() {
            @Override
            public Object doWork() {
                return probe.note("doWork");
            }
        }.start();
        new BackgroundWorker() {
            @Override
            public Object execute() {
                return probe.note("execute");
            }
        }.start();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(Set.of("construct", "doWork", "execute"), ran);
    }
}
