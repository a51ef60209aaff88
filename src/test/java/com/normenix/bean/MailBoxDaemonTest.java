/*
 * Runs MailBoxDaemon against a GreenMail IMAP server on a free port, catches its outgoing mail
 * with a GreenMail SMTP rule and checks the mailtest tables by SQL. Each test starts its own IMAP
 * server, registers a mailbox by MailBoxDaemon.add, delivers messages straight into the box and
 * calls pollDaemon to process them. After each test the mailbox is deleted, the daemon shut down
 * and the mailbox rows removed. Two tests drive extra threads against the daemon's class lock and
 * its wait after a failed connection to show that stop and start do not hang.
 */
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
    /**
     * Chosen once per class, so every test's IMAP server and mailbox settings use the same port.
     */
    static final int IMAP = freePort();

    /**
     * Restarted around each test, so counts of received mails start at zero.
     */
    @Rule
    public final GreenMailRule mail = new GreenMailRule(new ServerSetup(3025, "127.0.0.1", "smtp"));

    static Project p;

    @BeforeClass
    public static void project() throws Exception {
        p = MailFixture.project("mailtest");
    }

    @After
    public void deleteTheMailboxes() throws Exception {
        // Deleted, then shut down, then any rows still naming the test hosts removed, so the next
        // test starts without mailboxes.
        MailBoxDaemon.delete("issues@127.0.0.1");
        MailBoxDaemon.shutdown();
        IssueFixture.update("DELETE FROM mailbox WHERE host IN ('127.0.0.1', 'localhost')");
    }

    static int freePort() {
        // Port 0 lets the system pick a free port; the socket closes at once so GreenMail can bind
        // that port.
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
        // A semicolon-separated list of mail properties points the store at the test IMAP port; 1
        // and null are passed as given.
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
        // Places the message straight into the mailbox, without SMTP.
        GreenMailUser box = imap.getManagers().getUserManager().getUserByEmail("issues@127.0.0.1");
        box.deliver(m);
    }

    static String query(String sql) throws Exception {
        return IssueFixture.query(sql);
    }

    /** The mail to the address, once n mails came. */
    MimeMessage to(String address, int n) throws Exception {
        // Waits up to 10 seconds for at least n mails in all, then returns the first whose first
        // recipient is the address.
        assertTrue(mail.waitForIncomingEmail(10000, n));
        for (MimeMessage m : mail.getReceivedMessages())
            if (m.getAllRecipients()[0].toString().equals(address))
                return m;
        throw new AssertionError("no mail to " + address);
    }

    @Test
    public void aMailBecomesAnIssueIsAcknowledgedAndItsReplyAddsATrail() throws Exception {
        GreenMail imap = imap();
        try {
            p.setPublic(true); // the unknown sender may submit
            MailBoxDaemon box = mailbox("mailtest");
            // add registers the mailbox and starts it.
            assertTrue(box.isActive());
            // The stored mailbox row names its project.
            assertEquals("mailtest", query("SELECT project FROM mailbox WHERE username = 'issues'"));
            deliver(imap, "dan@example.com", "Scanner jams", "It jams daily.", true);
            // Processes the mailbox once on this thread and returns when done.
            MailBoxDaemon.pollDaemon(box);
            String id = query("SELECT id FROM mailtest_issue WHERE synopsis = 'Scanner jams'");
            assertEquals("dan@example.com", query("SELECT author FROM mailtest_trail WHERE issue_id = " + id));
            assertTrue(query("SELECT detail FROM mailtest_trail WHERE issue_id = " + id).contains("It jams daily."));
            // The attachment is stored as a file of the new issue's trail.
            assertEquals("log.txt", query("SELECT f.name FROM mailtest_file f, mailtest_trail t WHERE f.trail_id = t.id AND t.issue_id = " + id));
            MimeMessage ack = to("dan@example.com", 2); // and one to the responsible
            // The acknowledgement subject holds the project in brackets, the issue id, the
            // synopsis and the state.
            assertEquals("[mailtest] Issue " + id + ": Scanner jams (open)", ack.getSubject());

            // The reply reuses that subject, which names the issue id, so it adds a trail instead
            // of a new issue.
            deliver(imap, "dan@example.com", "Re: " + ack.getSubject(), "Works now.", false);
            MailBoxDaemon.pollDaemon(box);
            // Two trail rows now belong to the issue.
            assertEquals(id + "," + id, query("SELECT issue_id FROM mailtest_trail WHERE issue_id = " + id));
            assertTrue(query("SELECT detail FROM mailtest_trail WHERE issue_id = " + id).contains("Works now."));
            assertTrue(mail.waitForIncomingEmail(10000, 4)); // the reply is told as the first mail was
        } finally {
            // Reset in finally because the project object is shared.
            p.setPublic(false);
            imap.stop();
        }
    }

    @Test
    public void unknownSendersMailsWithoutSenderOrReceivedHeaderMakeNoIssue() throws Exception {
        GreenMail imap = imap();
        try {
            MailBoxDaemon box = mailbox("mailtest");
            String before = query("SELECT COUNT(*) FROM mailtest_issue");
            deliver(imap, "eve@example.com", "Free offer", "Buy now.", false); // mailtest is not public
            deliver(imap, GreenMailUtil.createTextEmail("issues@127.0.0.1", "dan@example.com", "No trace",
                    "No Received header.", imap.getImap().getServerSetup())); // MailFilter: no Received header
            // A message parsed from raw text with Received and Subject headers but no From.
            deliver(imap, new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(
                    "Received: from x\r\nSubject: Nobody\r\n\r\nNo From header.\r\n".getBytes("US-ASCII"))));
            MailBoxDaemon.pollDaemon(box);
            assertEquals(before, query("SELECT COUNT(*) FROM mailtest_issue"));
            // Only the unknown sender gets a refusal, with its mail text included.
            MimeMessage refused = to("eve@example.com", 1);
            assertEquals("Your mail was not added to the issue tracker", refused.getSubject());
            assertTrue(GreenMailUtil.getBody(refused).contains("Buy now."));
            // Refused mails are taken out of the box too.
            assertEquals(0, imap.getReceivedMessages().length); // all read and deleted
        } finally {
            imap.stop();
        }
    }

    @Test
    public void pollingGoesOnWhenTheServerComesBack() throws Exception {
        GreenMail imap = imap();
        MailBoxDaemon box = mailbox("mailtest");
        // The server is stopped so the first poll cannot connect.
        imap.stop();
        Thread poll = new Thread(() -> MailBoxDaemon.pollDaemon(box));
        poll.start();
        // the poll fails to connect and waits 5 minutes before it lets the next one in: cut it short
        while (poll.getState() != Thread.State.TIMED_WAITING)
            Thread.sleep(50);
        // Stopping runs on its own thread so a hang ends after 10 seconds instead of blocking the
        // test.
        Thread stop = new Thread(() -> {
            try {
                box.stop(); // as the admin's mailbox page does
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        stop.start();
        stop.join(10000);
        boolean stopWaits = stop.isAlive();
        // The poll is interrupted and joined before the assertion so it never outlives the test.
        poll.interrupt();
        poll.join();
        assertFalse("the stop waits for the back-off", stopWaits);
        // A new server on the same port; the mailbox must start and poll normally again.
        imap = imap();
        try {
            box.start();
            deliver(imap, "carol@localhost", "After the outage", "Back again.", false);
            MailBoxDaemon.pollDaemon(box);
            assertEquals("carol", query("SELECT t.author FROM mailtest_trail t, mailtest_issue i "
                    + "WHERE t.issue_id = i.id AND i.synopsis = 'After the outage'"));
        } finally {
            imap.stop();
        }
    }

    @Test
    public void aPollThatFindsTheMailboxesChangedLetsAStartOfTheMailboxGoOn() throws Exception {
        GreenMail imap = imap();
        try {
            MailBoxDaemon box = mailbox("mailtest");
            // Marks the mailbox list stale so the next poll reloads it.
            MailBoxDaemonCluster.invalidate(); // changed on another node
            Thread poll = new Thread(() -> MailBoxDaemon.pollDaemon(box));
            Thread start = new Thread(() -> {
                try {
                    box.start();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // While this thread holds the class lock the poll blocks on it; the loop waits until
            // it does, or ends.
            synchronized (MailBoxDaemon.class) { // as add() holds it while it starts the mailbox
                poll.start();
                while (poll.isAlive() && poll.getState() != Thread.State.BLOCKED)
                    Thread.sleep(20);
                // Start runs while the lock is still held here and must finish within 10 seconds.
                start.start();
                start.join(10000);
                assertFalse("the start waits for the poll, the poll for add()", start.isAlive());
            }
            poll.join();
            // Waits up to 500 times 20 ms, 10 seconds, for the reload to clear the stale mark.
            for (int i = 0; i < 500 && MailBoxDaemonCluster.isStaled(); i++)
                Thread.sleep(20);
            synchronized (MailBoxDaemon.class) { // the reload has ended
                // Checked under the class lock so no reload runs during the check.
                assertTrue(MailBoxDaemon.getInstance("issues@127.0.0.1").isActive());
            }
        } finally {
            imap.stop();
        }
    }

    @Test
    public void mainListsStartsAndStopsTheMailboxesOfTheDatabase() throws Exception {
        GreenMail imap = new GreenMail(new ServerSetup(IMAP, "127.0.0.1", "imap"));
        imap.start();
        java.io.PrintStream out = System.out;
        try {
            String props = "mail.store.protocol=imap;mail.imap.host=127.0.0.1;mail.imap.port=" + IMAP;
            for (String user : new String[] {"issues", "support"}) {
                imap.setUser(user + "@localhost", user, user);
                // Each mailbox's password equals its user name.
                MailBoxDaemon.add("localhost", user, "mailtest", null, 1, user, props);
            }
            // One mailbox is stopped, then all are shut down, so main starts from the stored
            // mailbox rows.
            MailBoxDaemon.getInstance("support@localhost").stop();
            MailBoxDaemon.shutdown();
            java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
            // Printed output is captured with autoflush so main's lines reach the buffer.
            System.setOut(new java.io.PrintStream(printed, true));
            MailBoxDaemon.main(new String[0]); // switches the first mailbox off and on, 30 s apart
            // Restored at once and again in finally, in case main throws.
            System.setOut(out);
            assertTrue(printed.toString(), printed.toString().contains("issues@localhost is a mailbox: true"));
            // The mailbox that was active before main is active after it, and the stopped one
            // stays off.
            assertTrue(MailBoxDaemon.getInstance("issues@localhost").isActive());
            assertFalse(MailBoxDaemon.getInstance("support@localhost").isActive());
        } finally {
            System.setOut(out);
            imap.stop();
        }
    }
}
