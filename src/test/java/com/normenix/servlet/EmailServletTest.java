/*
 * Starts the application on a free port, posts a raw mail for the project mailtest to /email, and
 * checks that it becomes an issue whose trail holds the mail body. A second post without content
 * must add no issue and must leave the missing-content message in the log. The project is made
 * once for the class, and a GreenMail server takes any mail sent while a test runs.
 */
package com.normenix.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetup;
import com.normenix.bean.IssueFixture;
import com.normenix.bean.MailFixture;
import com.normenix.util.MessageCode;
import com.normenix.util.log.Log;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

/** A mail posted to /email of the running application becomes an issue of the project posted. */
public class EmailServletTest {
    @Rule
    public final GreenMailRule smtp = new GreenMailRule(new ServerSetup(3025, "127.0.0.1", "smtp"));

    @BeforeClass
    public static void project() throws Exception {
        MailFixture.project("mailtest");
    }

    static int post(WebAppServer app, String body) throws Exception {
        return WebAppServer.send("POST", "http://127.0.0.1:" + app.port + "/email", Collections.<String, String>emptyMap(),
                "application/x-www-form-urlencoded", body).getResponseCode();
    }

    @Test
    public void aPostedMailBecomesAnIssueAndAPostWithoutMailIsRefused() throws Exception {
        // Headers end with CRLF and a blank line separates the body. The subject becomes the
        // issue's synopsis and the body its detail.
        String mail = "Received: from mail.example.com\r\nFrom: carol@localhost\r\nTo: issues@localhost\r\n"
                + "Subject: Posted by the gateway\r\n\r\nThe fax is down.\r\n";
        File log = new File(Log.getFilePath());
        // The log's length now marks where this test's lines begin, so only text written after it
        // is searched.
        long from = log.length();
        WebAppServer app = WebAppServer.start(WebAppServer.freePort());
        try {
            // The mail is form-encoded into the content field next to the project.
            assertEquals(200, post(app, "project=mailtest&content=" + URLEncoder.encode(mail, "UTF-8")));
            assertTrue(IssueFixture.query("SELECT detail FROM mailtest_trail t, mailtest_issue i WHERE t.issue_id = i.id"
                    + " AND i.synopsis = 'Posted by the gateway'").contains("The fax is down."));
            String issues = IssueFixture.query("SELECT COUNT(*) FROM mailtest_issue");
            // A post without content still answers 200; the refusal shows only in the log and in
            // the unchanged issue count.
            assertEquals(200, post(app, "project=mailtest"));
            assertEquals(issues, IssueFixture.query("SELECT COUNT(*) FROM mailtest_issue"));
            String text = new String(Files.readAllBytes(log.toPath()), "UTF-8").substring((int) from);
            assertTrue(text, text.contains(MessageCode.get("mail.content.missing")));
        } finally {
            // Stopping in finally frees the application even when an assertion fails.
            app.stop();
        }
    }
}
