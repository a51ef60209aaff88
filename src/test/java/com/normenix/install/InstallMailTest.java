/*
 * Checks that InstallMail.save writes mail.properties into Init.installDir with the SMTP host, the
 * sender, the user and the password in SecureData's encrypted form. Lines that save does not set
 * stay in the file, and a second save with a changed host rewrites the same file. Init.installDir
 * is switched to a temp directory only around each save and restored in finally.
 */
package com.normenix.install;

import static org.junit.Assert.assertTrue;

import com.normenix.security.SecureData;
import com.normenix.util.FileUtil;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class InstallMailTest {

    @Test
    public void writesTheMailerSettingsWithTheEncryptedPassword() throws Exception {
        new InstallMail();
        InstallMail mail = new InstallMail(); // a second one in the same run loads the settings too
        String saved = Init.installDir;
        String dir = Files.createTempDirectory("installmail").toString();
        try {
            Init.installDir = dir;
            mail.setHost("smtp.example.org");
            mail.setReturn("issues@example.org");
            mail.setUsername("normenix");
            mail.setPassword("secret");
            mail.save();
        } finally {
            Init.installDir = saved;
        }
        List<String> lines = Arrays.asList(FileUtil.copyFileToTextArray(dir + "/mail.properties", null));
        assertTrue(lines.contains("mail.smtp.host=smtp.example.org"));
        assertTrue(lines.contains("mail.smtp.from=issues@example.org"));
        assertTrue(lines.contains("mail.user=normenix"));
        // The expected value is a fresh encryption of the same input, so the test passes only if
        // getEncrypted gives the same text for "secret" each time.
        assertTrue(lines.contains("mail.password=" + new SecureData("secret").getEncrypted()));
        assertTrue(lines.contains("mail.transport.protocol=smtp")); // other lines stay

        try { // changed and saved again
            Init.installDir = dir;
            mail.setHost("smtp2.example.org");
            // Only the host changes; the same file in the same directory must then hold the new
            // host line.
            mail.save();
        } finally {
            Init.installDir = saved;
        }
        assertTrue(Arrays.asList(FileUtil.copyFileToTextArray(dir + "/mail.properties", null))
                .contains("mail.smtp.host=smtp2.example.org"));
    }
}
