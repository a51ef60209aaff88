/*
 * Two checks of the application's start. The first stores a mailbox only in the database, delivers
 * a mail to it on a GreenMail server, starts the web application and waits until the daemon has
 * polled the mail into an issue. The second runs SchedulerStarter directly with proxy servlet
 * config and context, and checks that without a licence no reminder timer is kept.
 */
package com.normenix.servlet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.normenix.bean.IssueFixture;
import com.normenix.bean.MailBoxDaemon;
import com.normenix.bean.MailFixture;
import com.normenix.bean.Project;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeMessage;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.junit.Rule;
import org.junit.Test;

/** The start of the application: the mailbox daemons of the database; no reminder timer without a licence. */
public class SchedulerStarterTest {
    /**
     * The IMAP port comes from MailBoxServletTest, so both test classes use the same port.
     */
    static final int IMAP = MailBoxServletTest.port();

    @Rule
    public final GreenMailRule mail = new GreenMailRule(new ServerSetup[] {
            new ServerSetup(3025, "127.0.0.1", "smtp"), new ServerSetup(IMAP, "127.0.0.1", "imap")});

    @Test
    public void theStartedApplicationPollsTheMailboxesOfTheDatabase() throws Exception {
        MailFixture.project("mailtest");
        mail.setUser("start@127.0.0.1", "start", "secret");
        // Registers the mailbox with a one-minute interval and the IMAP settings the daemon
        // connects with.
        MailBoxDaemon.add("127.0.0.1", "start", "mailtest", null, 1, "secret", "mail.store.protocol=imap;mail.imap.port=" + IMAP);
        MailBoxDaemon.shutdown(); // only in the database now
        MimeMessage m = GreenMailUtil.createTextEmail("start@127.0.0.1", "carol@localhost", "Polled at start",
                "Seen by the daemon.", mail.getImap().getServerSetup());
        m.addHeader("Received", "from mail.example.com");
        // Delivers straight into the mailbox, so no SMTP round trip is needed.
        mail.getManagers().getUserManager().getUserByEmail("start@127.0.0.1").deliver(m);
        WebAppServer app = WebAppServer.start(WebAppServer.freePort());
        try {
            String sql = "SELECT COUNT(*) FROM mailtest_issue WHERE synopsis = 'Polled at start'";
            // Polls once a second for up to 90 s, which covers a first poll 60 s after the start.
            for (int i = 0; i < 90 && IssueFixture.query(sql).equals("0"); i++)
                Thread.sleep(1000); // the first poll comes 6 to 60 s after the start
            assertTrue(IssueFixture.query(sql).equals("1"));
        } finally {
            app.stop();
            // Removing the mailbox row keeps later starts from polling this account.
            IssueFixture.update("DELETE FROM mailbox WHERE username = 'start'");
        }
    }

    @Test
    public void withoutALicenceTheStartStartsNoReminderTimer() throws Exception {
        // The test holds only when the edition has no reminder licence.
        assertFalse(Project.Edition.reminder());
        final Map<String, Object> attributes = new HashMap<String, Object>();
        final ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {ServletContext.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getMajorVersion": return 2;
                        case "getMinorVersion": return 5;
                        case "setAttribute": attributes.put((String) args[0], args[1]); return null;
                        default: return null;
                    }
                });
        SchedulerServlet servlet = new SchedulerServlet() {
            // GenericServlet.init(ServletConfig) keeps the config and then calls init(); the empty
            // override keeps it from starting its own thread.
            public void init() { } // no start-up thread: the start runs below
        };
        servlet.init((ServletConfig) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {ServletConfig.class}, (proxy, method, args) -> method.getName().equals("getServletContext") ? context : null));
        // Runs the start synchronously on this thread, so the assertions see its full result.
        new SchedulerStarter(servlet).run();
        assertNull(SchedulerServlet.getTimers(servlet));
        assertNull(attributes.get("timers"));
        com.normenix.bean.MailBoxDaemon.shutdown(); // what the start loaded (not destroy: it ends the pool)
    }
}
