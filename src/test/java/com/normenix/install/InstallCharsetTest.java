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
        assertEquals(source.length, lines.size());
    }
}
