/*
 * Tests the times kept for a reminder's issues: two issues and a reminder on the field arrived are
 * saved, a time is set for one issue, then for both, and the times are read back before and after
 * the reminder is deleted.
 */
package com.normenix.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.normenix.bean.Issue;
import com.normenix.bean.MailFixture;
import com.normenix.bean.Project;
import com.normenix.bean.Reminder;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

/** The times a reminder mailed the issues ({prefix}_remind): a row is added once, then updated. */
public class ReminderEntityTest {

    /**
     * A MailFixture issue with its email turned off before the save; gives back the id the save
     * set.
     */
    static Integer issue(Project p) throws Exception {
        Issue i = MailFixture.issue(p, "Waiting", "software", "alice");
        i.disableEmail();
        i.save();
        return i.getId();
    }

    @Test
    public void timesAreAddedUpdatedAndDeletedWithTheReminder() throws Exception {
        Project p = MailFixture.project("mailtest");
        Integer one = issue(p), two = issue(p);
        Reminder r = new Reminder("mailtest", "times");
        r.setSdtName("arrived");
        r.save();
        ReminderEntity.setTimestamp(r, new HashSet(Arrays.asList(one)));
        Timestamp first = (Timestamp) ReminderEntity.getTimestamp(r, new HashSet(Arrays.asList(one))).get(one);
        // Over one second, so the second time is strictly later even where the column keeps whole
        // seconds.
        Thread.sleep(1100);
        ReminderEntity.setTimestamp(r, new HashSet(Arrays.asList(one, two)));
        Map times = ReminderEntity.getTimestamp(r, new HashSet(Arrays.asList(one, two)));
        // Both issues have a time now: one was updated, two added.
        assertEquals(2, times.size());
        assertTrue(((Timestamp) times.get(one)).after(first));
        r.delete();
        // Once the reminder is deleted the lookup gives null rather than an empty map.
        assertNull(ReminderEntity.getTimestamp(r, new HashSet(Arrays.asList(one, two))));
    }
}
