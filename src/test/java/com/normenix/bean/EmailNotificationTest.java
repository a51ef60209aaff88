package com.normenix.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/** The mails of issue changes, read from GreenMail where mail.properties sends them (localhost:3025). */
public class EmailNotificationTest {
    // one server for the class: a mail still on its way when a test ends is not cut off
    @ClassRule
    public static final GreenMailRule mail = new GreenMailRule(new ServerSetup(3025, "127.0.0.1", "smtp"));

    static Project p;

    @BeforeClass
    public static void project() throws Exception {
        p = MailFixture.project("mailtest");
        // carol is told of every issue that gets closed
        EmailTrigger closed = new EmailTrigger(Persons.getInstance().getPersonWithDeactivated("carol"), "mailtest", "closed");
        closed.setState(new String[] {"closed"});
        closed.save();
    }

    @Before
    public void purge() throws Exception {
        // getReceivedMessages returns every mail received so far, so without this purge next(1)
        // could read a mail left by an earlier test.
        mail.purgeEmailFromAllMailboxes();
    }

    /**
     * Adds one trail that always carries the category hardware, then saves the issue. Email is not
     * disabled here, so the save may send mail.
     */
    static void change(Issue i, String author, String state, String responsible, String detail) throws Exception {
        Trail t = new Trail(i);
        t.set("author", author);
        t.set("state", state);
        t.set("category", "hardware");
        t.set("responsible", responsible);
        t.set("detail", detail);
        i.addTrail(t);
        i.save();
    }

    /** The next mail: its only recipient, subject and body. */
    String next(int n) throws Exception {
        // Waits up to 10 seconds until at least n mails have arrived, then takes index n - 1. For
        // example, next(3) reads element 2 of the received array.
        assertTrue(mail.waitForIncomingEmail(10000, n));
        MimeMessage m = mail.getReceivedMessages()[n - 1];
        // A mail sent to two addresses fails here, so each notification must go to one person
        // only.
        assertEquals(1, m.getAllRecipients().length);
        // The "|" separators let a single startsWith check the recipient and the start of the
        // subject together.
        return m.getAllRecipients()[0] + "|" + m.getSubject() + "|" + GreenMailUtil.getBody(m);
    }

    @Test
    public void submitAssignChangeAndCloseMailTheRightPeople() throws Exception {
        Issue i = MailFixture.submit(p, "Printer broken", "hardware", "bob");
        String m = next(1);
        assertTrue(m, m.startsWith("bob@localhost|[mailtest] Issue " + i.getId() + ": Printer broken (open)|"));
        assertTrue(m, m.contains("Responsible: Bob Baker") && m.contains("Author: Carol Cole") && m.contains("first text"));

        change(i, "bob", "open", "alice", "over to alice");
        m = next(2);
        assertTrue(m, m.startsWith("alice@localhost|") && m.contains("Responsible: Alice Archer") && m.contains("over to alice"));

        change(i, "alice", "analyzed", "alice", "looked at it"); // alice changes her own issue: nobody is told
        change(i, "alice", "closed", "alice", "fixed");          // the trigger of carol
        // Index 2 must be carol's mail. If alice's change to analyzed had sent a mail, that mail
        // would sit at index 2 and the recipient check would fail.
        m = next(3);
        assertTrue(m, m.startsWith("carol@localhost|[mailtest] Issue " + i.getId() + ": Printer broken (closed)|"));
        assertTrue(m, m.contains("fixed"));
    }

    @Test
    public void quickAssignMailFillsTheTagsOfItsTemplate() throws Exception {
        Issue i = MailFixture.issue(p, "Quick", "software", "alice");
        // disableEmail before this save keeps the fixture's save from sending anything, so the
        // only mail counted is the one QuickAction sends.
        i.disableEmail();
        i.save();
        Issue listed = Issue.load(p, i.getId());
        listed.set("responsible", "Alice Archer"); // as the list holds it
        Map ids = new HashMap();
        // QuickAction receives a map from project id to a map from issue-id string to the listed
        // issue.
        ids.put(String.valueOf(i.getId()), listed);
        Map data = new HashMap();
        data.put("mailtest", ids);
        new QuickAction().assign(new Issue[] {listed}, data, "bob", "alice");
        String m = next(1);
        assertTrue(m, m.startsWith("bob@localhost|[mailtest] Issue " + i.getId() + ": Quick (open)|Project: mailtest"));
        // The !contains("$") check fails if any template tag such as $id was left unreplaced in
        // the body.
        assertTrue(m, m.contains("Responsible: Bob Baker") && m.contains("first text") && !m.contains("$"));
    }

    @Test
    public void noMailToAResponsibleMarkedForNoneNorForAnIssueWithoutMail() throws Exception {
        Issue marked = MailFixture.issue(p, "Marked", "software", "alice");
        // The first argument names the field, "responsible"; true marks its holder to receive no
        // mail for this issue.
        marked.setNoEmailToResponsible("responsible", true);
        marked.save();
        Issue off = MailFixture.issue(p, "No mail", "software", "alice");
        off.disableEmail();
        off.save();
        Issue i = MailFixture.submit(p, "Told", "software", "alice");
        String m = next(1);
        assertTrue(m, m.contains("Issue " + i.getId() + ":"));
        // Waits one more second so a late mail from either of the first two saves would be counted
        // before checking that only one arrived.
        Thread.sleep(1000);
        assertEquals(1, mail.getReceivedMessages().length);
    }
}
