package com.normenix.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

/**
 * A mailbox of the project mailtest on GreenMail's IMAP server: its mails become issues; the
 * answers go out by GreenMail's SMTP server on localhost:3025 (mail.properties).
 */
public class MailBoxDaemonTest {
    static final int IMAP = freePort();

    @Rule
    public final GreenMailRule mail = new GreenMailRule(new ServerSetup(3025, "127.0.0.1", "smtp"));

    static Project p;

    @BeforeClass
    public static void project() throws Exception {
        p = MailFixture.project("mailtest");
    }

    @After
    public void deleteTheMailboxes() throws Exception {
        MailBoxDaemon.delete("issues@127.0.0.1");
        MailBoxDaemon.shutdown();
        IssueFixture.update("DELETE FROM mailbox WHERE host IN ('127.0.0.1', 'localhost')");
    }

    static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static GreenMail imap() {
        GreenMail imap = new GreenMail(new ServerSetup(IMAP, "127.0.0.1", "imap"));
        imap.start();
        imap.setUser("issues@127.0.0.1", "issues", "secret");
        return imap;
    }

    static MailBoxDaemon mailbox(String project) throws Exception {
        return MailBoxDaemon.add("127.0.0.1", "issues", project, null, 1, "secret",
                "mail.store.protocol=imap;mail.imap.port=" + IMAP);
    }

    /** A mail to the mailbox; with a text attachment log.txt when attach. */
    static void deliver(GreenMail imap, String from, String subject, String text, boolean attach) throws Exception {
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
        m.addHeader("Received", "from mail.example.com by 127.0.0.1"); // MailFilter drops mails without
        m.setFrom(from);
        m.setRecipients(Message.RecipientType.TO, "issues@127.0.0.1");
        m.setSubject(subject);
        if (attach) {
            MimeMultipart parts = new MimeMultipart();
            MimeBodyPart body = new MimeBodyPart();
            body.setText(text);
            parts.addBodyPart(body);
            MimeBodyPart file = new MimeBodyPart();
            file.setText("line 1");
            file.setFileName("log.txt");
            parts.addBodyPart(file);
            m.setContent(parts);
        } else {
            m.setText(text);
        }
        deliver(imap, m);
    }

    static void deliver(GreenMail imap, MimeMessage m) {
        GreenMailUser box = imap.getManagers().getUserManager().getUserByEmail("issues@127.0.0.1");
        box.deliver(m);
    }

    static String query(String sql) throws Exception {
        return IssueFixture.query(sql);
    }

    @Test
    public void aMailBecomesAnIssueIsAcknowledgedAndItsReplyAddsATrail() throws Exception {
        GreenMail imap = imap();
        try {
            p.setPublic(true); // the unknown sender may submit
            MailBoxDaemon box = mailbox("mailtest");
            assertTrue(box.isActive());
            assertEquals("mailtest", query("SELECT project FROM mailbox WHERE username = 'issues'"));
            deliver(imap, "dan@example.com", "Scanner jams", "It jams daily.", true);
            MailBoxDaemon.pollDaemon(box);
            String id = query("SELECT id FROM mailtest_issue WHERE synopsis = 'Scanner jams'");
            assertEquals("dan@example.com", query("SELECT author FROM mailtest_trail WHERE issue_id = " + id));
            assertTrue(query("SELECT detail FROM mailtest_trail WHERE issue_id = " + id).contains("It jams daily."));
            assertEquals("log.txt", query("SELECT f.name FROM mailtest_file f, mailtest_trail t WHERE f.trail_id = t.id AND t.issue_id = " + id));
            assertTrue(mail.waitForIncomingEmail(10000, 1));
            MimeMessage ack = mail.getReceivedMessages()[0];
            assertEquals("dan@example.com", ack.getAllRecipients()[0].toString());
            assertEquals("[mailtest] Issue " + id + ": Scanner jams (open)", ack.getSubject());

            deliver(imap, "dan@example.com", "Re: " + ack.getSubject(), "Works now.", false);
            MailBoxDaemon.pollDaemon(box);
            assertEquals(id + "," + id, query("SELECT issue_id FROM mailtest_trail WHERE issue_id = " + id));
            assertTrue(query("SELECT detail FROM mailtest_trail WHERE issue_id = " + id).contains("Works now."));
        } finally {
            p.setPublic(false);
            imap.stop();
        }
    }
}
