/*
 * Calls MailBoxServlet directly through the Requests helper as an administrator, and follows one
 * mailbox through add, stop, start, reload and delete. The test checks both the MailBoxDaemon
 * registered under username@host and the status column of the mailbox row. A GreenMail IMAP server
 * listens on a free local port chosen when the class loads, and the mailbox properties point the
 * IMAP store at that port. The session token from SessionUtil.getToken goes with every post, and a
 * second test shows that a mailbox of an unknown project is refused.
 */
package com.normenix.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetup;
import com.normenix.bean.IssueFixture;
import com.normenix.bean.MailBoxDaemon;
import com.normenix.bean.MailFixture;
import com.normenix.bean.Person;

import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

/** The administrator adds a mailbox of the project mailtest, stops, starts, reloads and deletes it. */
public class MailBoxServletTest {
    /**
     * Chosen when the class loads, before the rule below builds its server setup from it.
     */
    static final int IMAP = port();

    /**
     * As a JUnit rule, the IMAP server is started and stopped around each test method.
     */
    @Rule
    public final GreenMailRule imap = new GreenMailRule(new ServerSetup(IMAP, "127.0.0.1", "imap"));

    static Person admin;

    /**
     * Port 0 lets the system assign a free port; the socket closes at the end of the try block so
     * that the IMAP server can bind the port. A failure becomes unchecked because a static field
     * initializer cannot throw checked exceptions.
     */
    static int port() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @BeforeClass
    public static void project() throws Exception {
        // Creates the project mailtest, which the added mailbox must belong to.
        MailFixture.project("mailtest");
        admin = new Person("admin");
        admin.setGroup("admin");
        admin.loadAdmin();
    }

    /**
     * COALESCE turns a null status into "-", so an active mailbox reads "-", a stopped one "D",
     * and a deleted row gives the empty string.
     */
    static String status() throws Exception {
        return IssueFixture.query("SELECT COALESCE(status, '-') FROM mailbox WHERE host = '127.0.0.1' AND username = 'box'");
    }

    @Test
    public void addStopStartReloadAndDeleteAMailbox() throws Exception {
        // Creates the IMAP account with user name box and password secret on the test server
        // before the mailbox is added.
        imap.setUser("box@127.0.0.1", "box", "secret");
        Requests r = new Requests(admin);
        String token = SessionUtil.getToken(r.session);
        MailBoxServlet servlet = new MailBoxServlet();
        // properties holds key=value pairs separated by semicolons that select the IMAP store and
        // its port; refresh sets the daemon's refresh time to 5.
        servlet.doPost(r.request("token", token, "project", "mailtest", "host", "127.0.0.1", "username", "box",
                "password", "secret", "properties", "mail.store.protocol=imap;mail.imap.port=" + IMAP,
                "refresh", "5"), r.response());
        assertEquals("/mailbox.jsp?", r.redirect);
        // Daemons are looked up by username@host.
        MailBoxDaemon box = MailBoxDaemon.getInstance("box@127.0.0.1");
        assertTrue(box.isActive());
        assertEquals(5, box.getRefreshTime());
        assertEquals("-", status());
        // The stored password differs from the plain one, yet the reloaded daemon below reports
        // the plain value again.
        assertFalse("secret".equals(IssueFixture.query("SELECT password FROM mailbox WHERE username = 'box'")));

        // Stop deactivates the daemon and marks the row D; start reverses both.
        servlet.doPost(r.request("token", token, "action", "stop", "id", "box@127.0.0.1"), r.response());
        assertFalse(box.isActive());
        assertEquals("D", status());
        servlet.doPost(r.request("token", token, "action", "start", "id", "box@127.0.0.1"), r.response());
        assertTrue(box.isActive());
        assertEquals("-", status());

        // Reload builds a new daemon for the mailbox from its row, so a different, active instance
        // is returned with the same password and project.
        servlet.doPost(r.request("token", token, "action", "reload"), r.response());
        MailBoxDaemon reloaded = MailBoxDaemon.getInstance("box@127.0.0.1");
        assertNotSame(box, reloaded);
        assertTrue(reloaded.isActive());
        assertEquals("secret", reloaded.getPassword());
        assertEquals("mailtest", reloaded.getProjectId());

        // Delete removes both the daemon and the row, and redirects to the mailbox page as the add
        // did.
        servlet.doPost(r.request("token", token, "action", "delete", "id", "box@127.0.0.1"), r.response());
        assertNull(MailBoxDaemon.getInstance("box@127.0.0.1"));
        assertEquals("", status());
        assertEquals("/mailbox.jsp?", r.redirect);
    }

    @Test
    public void aMailboxOfAnUnknownProjectIsRefused() throws Exception {
        Requests r = new Requests(admin);
        // The project nosuch does not exist: the servlet redirects with the msg flag, the message
        // names the project, and no daemon is created.
        new MailBoxServlet().doPost(r.request("token", SessionUtil.getToken(r.session), "project", "nosuch",
                "host", "127.0.0.1", "username", "box"), r.response());
        assertEquals("/mailbox.jsp?msg", r.redirect);
        String message = r.message();
        assertTrue(message, message.contains("nosuch"));
        assertNull(MailBoxDaemon.getInstance("box@127.0.0.1"));
    }
}
