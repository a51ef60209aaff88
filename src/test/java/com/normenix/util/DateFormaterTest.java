/*
 * Tests DateFormater: edit formatting of dates, time differences, midnight shown as a date only,
 * and the date pattern read from normenix-local.properties. withDateFormat loads a fresh copy of
 * the class in its own class loader whose first entry is a temporary folder holding that
 * properties file, so the class reads its settings from that file instead of the one the test's
 * copy already read. The loader's parent is the platform loader, so the test's own DateFormater is
 * not reused.
 */
package com.normenix.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.sql.Timestamp;

import org.junit.Test;

public class DateFormaterTest {

    @Test
    public void formatsForEditAndTimeDifferences() {
        assertEquals("2024-01-15 10:30:45", DateFormater.formatEdit("2024-01-15 10:30:45"));
        // zero minutes and seconds are cut off, leaving a date the parser reads back
        assertEquals("2024-01-15 10", DateFormater.formatEdit("2024-01-15 10:00:00"));
        assertEquals("not a date", DateFormater.formatEdit("not a date"));
        // One minute in milliseconds.
        long min = 60L * 1000;
        // (24 + 2) * 60 + 3 = 1563 minutes, that is 1 day, 2 hours and 3 minutes.
        assertEquals("1d 2h 3m", DateFormater.formatTimeDiff(((24 + 2) * 60 + 3) * min));
        // A difference of zero gives an empty string, not "0m".
        assertEquals("", DateFormater.formatTimeDiff(0));
    }

    /** DateFormater loaded anew, with date.format set in normenix-local.properties. */
    static Class<?> withDateFormat(String pattern) throws Exception {
        // A new folder per call, so each loaded copy sees only its own pattern.
        File dir = Files.createTempDirectory("df").toFile();
        Files.write(new File(dir, "normenix-local.properties").toPath(), ("date.format=" + pattern + "\n").getBytes());
        URL classes = DateFormater.class.getProtectionDomain().getCodeSource().getLocation();
        // The folder comes before the compiled classes, so its properties file is found first;
        // initialization is forced with true so the settings are read at once.
        return Class.forName(DateFormater.class.getName(), true,
                new URLClassLoader(new URL[] {dir.toURI().toURL(), classes}, ClassLoader.getPlatformClassLoader()));
    }

    @Test
    public void aDatePatternGivesItsSeparatorAndAnEmptyOneTheDefault() throws Exception {
        // "dd.MM.yyyy" gives day, month, year order as "DMY" and "." as separator.
        Class<?> dotted = withDateFormat("dd.MM.yyyy");
        assertEquals("DMY", dotted.getMethod("getDatePattern").invoke(null));
        assertEquals(".", dotted.getMethod("getDateSeparator").invoke(null));
        // An empty pattern leaves DATE_FORMAT at "yyyy-MM-dd HH:mm:ss".
        assertEquals("yyyy-MM-dd HH:mm:ss", withDateFormat("").getField("DATE_FORMAT").get(null));
    }

    @Test
    public void displaysMidnightAsDateOnly() {
        Timestamp midnight = Timestamp.valueOf("2024-01-15 00:00:00");
        assertEquals(DateFormater.getDefault().format(Timestamp.valueOf("2024-01-15 10:30:00")),
                DateFormater.format("2024-01-15 10:30:00"));
        // At 00:00:00 the result matches the default medium date format, with no time part.
        assertEquals(java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(midnight),
                DateFormater.format("2024-01-15 00:00:00"));
    }
}
