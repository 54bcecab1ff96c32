package com.solnorel.ui;

import static com.solnorel.SwingDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.GregorianCalendar;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.ImageIcon;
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
        long millis = new GregorianCalendar(2024, 1, 29, 17, 46, 4).getTimeInMillis();
        DatePickerDialog ok = onEdt(() -> new DatePickerDialog(new JDialog()));
        runOnEdt(() -> ok.setDateMillis(millis + 250));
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
            bad.yearField.setText("year");
        });
        later(bad.okButton::doClick);
        assertEquals("The date/time format is invalid.", answerMessage());
        assertNull(bad.getSelectedDate());
        assertTrue(onEdt(bad::isDisplayable));
    }

    @Test
    void backgroundTaskRunsTheWorkItsSubclassOverridesOnAThreadOfItsOwn() throws Exception {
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

    @Test
    void tintScalesAndRaisesEachColourAndKeepsTransparency() {
        BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, 0xFF204060);
        image.setRGB(1, 0, 0x00000000);
        BufferedImage faded = (BufferedImage) AppContext.tintWithOffset(image, 0.5, 0.5, 0.5, 127, 127, 127);
        assertEquals(0xFF8F9FAF, faded.getRGB(0, 0));
        assertEquals(0, faded.getRGB(1, 0) >>> 24);
        BufferedImage tinted = (BufferedImage) AppContext.tint(image, 0.5, 1.0, 0.25);
        assertEquals(0xFF104018, tinted.getRGB(0, 0));
    }

    @Test
    void iconCacheKeepsIconsAndTypesPerExtensionAndFallsBackToDefaults() {
        assertNull(IconCache.getCachedFileType("report.odt"));
        assertEquals("ODT File", IconCache.getTypeDescription("report.odt"));
        assertEquals("File", IconCache.getDefaultFileType("README"));
        assertSame(IconCache.getDefaultFileIcon(), IconCache.getFileIcon("report.odt"));

        ImageIcon icon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
        IconCache.cacheFileIcon("old.ODT", icon);
        IconCache.cacheFileType("old.ODT", "Text document");
        assertSame(icon, IconCache.getFileIcon("report.odt"));
        assertEquals("Text document", IconCache.getCachedFileType("report.odt"));
        assertEquals("Text document", IconCache.getTypeDescription("report.odt"));
        assertNull(IconCache.getCachedFileType("report.txt"));
    }
}
