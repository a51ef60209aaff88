package com.normenix.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.normenix.bean.MailFixture;
import com.normenix.bean.Person;
import com.normenix.bean.Reminder;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Reminders (kept in every edition, sent in the licensed one): the administrator saves and deletes one. */
public class ReminderServletTest {
    static Person admin;

    @BeforeClass
    public static void project() throws Exception {
        // The project must exist before a reminder can name it, and the administrator is loaded
        // before any request uses it.
        MailFixture.project("mailtest");
        admin = new Person("admin");
        admin.setGroup("admin");
        admin.loadAdmin();
    }

    /**
     * Scans every stored reminder; null when none has this project and name, which is what the
     * delete check expects.
     */
    static Reminder load(String name) throws Exception {
        for (Reminder r : Reminder.loadAll())
            if (r.getProject().equals("mailtest") && r.getName().equals(name))
                return r;
        return null;
    }

    @Test
    public void savesAndDeletesAReminder() throws Exception {
        Requests r = new Requests(admin);
        String token = SessionUtil.getToken(r.session);
        ReminderServlet servlet = new ReminderServlet();
        // Repeated names (cdmvalue, responsible) give several values; the actions are separated by
        // a newline.
        servlet.doPost(r.request("token", token, "mode", "add", "id", "stale", "project", "mailtest",
                "sdt", "modified", "sdtday", "2", "sdthour", "3", "cdm", "state", "cdmvalue", "open",
                "cdmvalue", "analyzed", "repeatday", "1", "responsible", "alice", "responsible", "bob",
                "actions", "$responsible\nbob@localhost", "subject", "Stale issues of $name", "body", "See $id"),
                r.response());
        // A redirect back to the reminder list means the save went through.
        assertEquals("/reminder.jsp?", r.redirect);
        Reminder saved = load("stale");
        // Days and hours become minutes: 2 × 1440 + 3 × 60 = 3060, stored after the field name.
        assertEquals("modified:3060", saved.getSdt());
        // Each chosen value is stored followed by a bar, the last one included.
        assertEquals("state:open|analyzed|", saved.getCdm());
        // A repeat of one day is kept as 1440 minutes.
        assertEquals(1440, saved.getRepeatInterval());
        assertEquals(Arrays.asList("alice", "bob"), Arrays.asList(saved.getResponsible()));
        // The actions text is split at the newline into one entry per line.
        assertEquals(Arrays.asList("$responsible", "bob@localhost"), saved.getActions());
        assertEquals("Stale issues of $name", saved.getEmailTemplate().getSubject());

        // The same session token stays valid for the second post.
        servlet.doPost(r.request("token", token, "mode", "delete", "id", "stale", "project", "mailtest"), r.response());
        assertNull(load("stale"));
    }
}
