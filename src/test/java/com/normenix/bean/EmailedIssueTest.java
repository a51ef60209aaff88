/*
 * Feeds raw mail texts through EmailedIssue into the mailtest project, then reads its issue and
 * trail tables by SQL to see which issue each mail reached, who became author and what text and
 * fields were stored. The helper mail builds a message from a Received line, From and Subject,
 * then saves it, and query returns a single result as a string. Each test first prepares the
 * project through MailFixture.
 */
package com.normenix.bean;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Mails of users: "$field = value" lines set fields, a subject naming an issue adds to it. */
public class EmailedIssueTest {

    static void mail(String from, String subject, String text) {
        // Header lines end in CRLF and an empty line separates them from the body, as a mail
        // message needs; null is passed for the second argument as given.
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
        // The Subject became the synopsis, so the new issue is found by it, and its id is spliced
        // as text into the later queries.
        String id = query("SELECT id FROM mailtest_issue WHERE synopsis = 'Fan noise'");
        assertEquals("high", query("SELECT priority FROM mailtest_trail WHERE issue_id = " + id));
        // Only the prose line stays in the detail, since the field line was taken as a setting;
        // trim drops the trailing line break.
        assertEquals("It hums.", query("SELECT detail FROM mailtest_trail WHERE issue_id = " + id).trim());

        // The subject names the issue after "Ticket #", so this mail adds a trail instead of
        // opening a new issue.
        mail("alice@localhost", "RE: Ticket #" + id + " (fan)", "Cleaned the fan.");
        // One author per trail row, comma-joined in id order, each stored as a user name rather
        // than a mail address.
        assertEquals("carol,alice", query("SELECT author FROM mailtest_trail WHERE issue_id = " + id + " ORDER BY id"));

        // a mail naming several issues adds its text to each
        mail("carol@localhost", "Fan noise again", "It hums too.");
        String other = query("SELECT id FROM mailtest_issue WHERE synopsis = 'Fan noise again'");
        // The "Issues:" line names both ids, so one mail adds to two issues; the check looks only
        // at the newest trail of the second.
        mail("alice@localhost", "Both fans", "Issues: " + id + ", " + other + "\r\nBoth fans replaced.");
        org.junit.Assert.assertTrue(query("SELECT detail FROM mailtest_trail WHERE issue_id = " + other
                + " ORDER BY id DESC LIMIT 1").trim().endsWith("Both fans replaced."));
    }

    @Test
    public void aStrangerNamingAMissingIssueAddsNoIssue() throws Exception {
        MailFixture.project("mailtest");
        mail("stranger@elsewhere.org", "RE: Ticket #99999 (printer)", "Nobody knows me.");
        // LIKE matches the sender however its address was stored, so any trail by it would count.
        assertEquals("0", query("SELECT COUNT(*) FROM mailtest_trail WHERE author LIKE 'stranger%'"));
    }

    @Test
    public void onlyAnAddressOfTheCopyListAddsToTheIssue() throws Exception {
        Issue issue = MailFixture.issue(MailFixture.project("mailtest"), "Shared printer", "hardware", "alice");
        // The outside address goes on the copy list of the issue's last trail, which is saved
        // before any mail arrives.
        issue.getLastTrail().set("cc", "to:joann@elsewhere.org");
        issue.save();
        // This sender's address is the tail end of the listed one, so the expected result requires
        // a whole-address match.
        mail("ann@elsewhere.org", "RE: Ticket #" + issue.getId() + " (printer)", "Mine too.");
        mail("joann@elsewhere.org", "RE: Ticket #" + issue.getId() + " (printer)", "Works again.");
        // Rows in id order: the first trail's author, then the listed address as author, with
        // nothing from the unlisted sender.
        assertEquals("carol,joann@elsewhere.org", query("SELECT GROUP_CONCAT(author ORDER BY id) FROM mailtest_trail WHERE issue_id = "
                + issue.getId()));
    }
}
