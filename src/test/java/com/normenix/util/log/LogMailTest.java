/*
 * Runs Log.main in a separate JVM whose classpath starts with a temporary directory. That
 * directory holds a log.properties that enables error logging, sets max.errors to 2 and names a
 * mail recipient and subject. A GreenMail rule supplies the SMTP server, and the test checks the
 * recipient, the subject and that the body names the log file.
 */
package com.normenix.util.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;

/** Log mails the administrator when the errors reach max.errors and mail.to is set (log.properties). */
public class LogMailTest {
    /**
     * The rule starts an SMTP server on loopback port 3025 before each test and stops it
     * afterwards.
     */
    @Rule
    public final GreenMailRule mail = new GreenMailRule(new ServerSetup(3025, "127.0.0.1", "smtp"));

    @Test
    public void theErrorMailGoesToTheAdministrator() throws Exception {
        File dir = Files.createTempDirectory("logmail").toFile();
        File log = new File(dir, "test.log");
        // Backslashes become slashes because a properties file reads a backslash as an escape.
        Files.write(new File(dir, "log.properties").toPath(), ("enabled=true\npath=" + log.getAbsolutePath().replace('\\', '/')
                + "\nerror=true\nmax.errors=2\nmail.to=admin@localhost\nmail.subject=Errors in the log\n").getBytes("UTF-8"));
        // Log.main logs one error, in a JVM that finds these settings first
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                dir + File.pathSeparator + System.getProperty("java.class.path"), Log.class.getName())
                .redirectErrorStream(true).start();
        // Copying the child's merged output also drains the pipe, so the child cannot block on a
        // full buffer before waitFor.
        p.getInputStream().transferTo(System.out);
        assertEquals(0, p.waitFor());
        assertTrue(mail.waitForIncomingEmail(10000, 1));
        MimeMessage m = mail.getReceivedMessages()[0];
        assertEquals("admin@localhost", m.getAllRecipients()[0].toString());
        assertEquals("Errors in the log", m.getSubject());
        assertTrue(GreenMailUtil.getBody(m).contains(log.getName()));
    }
}
