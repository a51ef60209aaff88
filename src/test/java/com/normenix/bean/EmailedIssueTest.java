/*
 * Feeds raw mail texts to EmailedIssue for the project mailtest and checks, through
 * IssueFixture.query, the rows it writes. The first mail creates an issue whose trail takes its
 * priority from a "$priority = high" line. The second mail names that issue in its subject and
 * adds a second trail to it.
 */
package com.normenix.bean;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Mails of users: "$field = value" lines set fields, a subject naming an issue adds to it. */
public class EmailedIssueTest {

    static void mail(String from, String subject, String text) {
        // The headers are joined by CRLF and ended by an empty line ("\r\n\r\n"), the layout of a
        // mail, so the text after it is read as the body.
        new EmailedIssue("mailtest", null, "Received: from mail.example.com\r\nFrom: " + from + "\r\nSubject: "
                + subject + "\r\n\r\n" + text).save();
    }

    static String query(String sql) throws Exception {
        return IssueFixture.query(sql);
    }

    @Test
    public void fieldLinesSetFieldsAndAnIssueNamedInTheSubjectGetsATrail() throws Exception {
        MailFixture.project("mailtest");
        mail("carol@localhost", "Fan noise", "It hums.\r\n$priority = high\r\n");
        String id = query("SELECT id FROM mailtest_issue WHERE synopsis = 'Fan noise'");
        assertEquals("high", query("SELECT priority FROM mailtest_trail WHERE issue_id = " + id));
        // The field line is gone from the stored detail; only "It hums." remains once trimmed.
        assertEquals("It hums.", query("SELECT detail FROM mailtest_trail WHERE issue_id = " + id).trim());

        mail("alice@localhost", "RE: Ticket #" + id + " (fan)", "Cleaned the fan.");
        // query joins the rows with ','. Ordered by trail id, the authors are carol (the creating
        // mail) and then alice (the reply), each taken from the From address.
        assertEquals("carol,alice", query("SELECT author FROM mailtest_trail WHERE issue_id = " + id + " ORDER BY id"));
    }
}
