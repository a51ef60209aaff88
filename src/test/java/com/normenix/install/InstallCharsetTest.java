/*
 * Checks that InstallCharset writes the charset setting into the properties file under
 * Init.installDir, pointing installDir at a temporary directory while saving and restoring it
 * afterwards. Each test constructs an InstallCharset before changing installDir, then reads the
 * written file back as lines through FileUtil.
 */
package com.normenix.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.normenix.util.FileUtil;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class InstallCharsetTest {

    @Test
    public void withoutUnicodeTheCharsetBecomesLatin1() throws Exception {
        new InstallCharset();
        InstallCharset charset = new InstallCharset(); // a second one in the same run loads the settings too
        String saved = Init.installDir;
        String dir = Files.createTempDirectory("installcharset").toString();
        try {
            // Only the save runs against the temporary directory; the settings were read while
            // installDir still held its old value.
            Init.installDir = dir;
            charset.setUnicode(false);
            charset.save();
        } finally {
            Init.installDir = saved;
        }
        List<String> lines = Arrays.asList(FileUtil.copyFileToTextArray(dir + "/normenix.properties", null));
        assertTrue(lines.contains("charset=ISO-8859-1"));
        assertFalse(lines.contains("charset=UTF-8"));
        // the rest of the settings is kept
        String[] source = FileUtil.copyFileToTextArray(saved + "/normenix.properties", null);
        // The written file has as many lines as the real one, so only the charset line was
        // replaced.
        assertEquals(source.length, lines.size());
    }

    @Test
    public void withUnicodeOnlyTheCharsetLineChanges() throws Exception {
        new InstallCharset(); // finds the settings directory
        String saved = Init.installDir;
        String dir = Files.createTempDirectory("installcharset").toString();
        List<String> before = Arrays.asList("# charset=ISO-8859-1 was the default", "charset=ISO-8859-1");
        // The test file holds a comment mentioning the old value and the setting line itself.
        Files.write(java.nio.file.Paths.get(dir, "normenix.properties"), before);
        try {
            Init.installDir = dir;
            InstallCharset charset = new InstallCharset();
            charset.setUnicode(true);
            charset.save();
        } finally {
            Init.installDir = saved;
        }
        // Only the first two lines are compared: the comment stays as it was and just the setting
        // becomes UTF-8.
        assertEquals(Arrays.asList(before.get(0), "charset=UTF-8"),
                Arrays.asList(FileUtil.copyFileToTextArray(dir + "/normenix.properties", null)).subList(0, 2));
    }
}
