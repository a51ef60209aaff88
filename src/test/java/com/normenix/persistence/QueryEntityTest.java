/*
 * Tests lookups of QueryEntity on the project and issue ids that QueryFixture sets up: a search by
 * two patterns, the first fields of a set of issues, and the issues a reminder finds.
 */
package com.normenix.persistence;

import static org.junit.Assert.assertEquals;

import com.normenix.bean.Issue;
import com.normenix.bean.Project;
import com.normenix.bean.QueryFixture;
import com.normenix.bean.Reminder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** The other lookups of QueryEntity over the issues of QueryFixture. */
public class QueryEntityTest {
    static Project project;
    static int[] ids;

    @BeforeClass
    public static void issues() throws Exception {
        project = QueryFixture.project();
        ids = QueryFixture.ids;
    }

    @Test
    public void mailReplyAndCrosslinkLookups() throws Exception {
        // Two LIKE patterns where % matches any text; only the second fixture issue matches both,
        // and a search with no match gives an empty array, not null.
        Issue[] found = QueryEntity.doQuery(project, "%flicker%", "%carol%");
        assertEquals(1, found.length);
        assertEquals(ids[1], found[0].getId());
        assertEquals("analyzed", found[0].get("state"));
        assertEquals(0, QueryEntity.doQuery(project, "%flicker%", "%nobody%").length);

        // The result maps each id asked for to an Issue with its fields, so two ids give two
        // entries.
        Map links = QueryEntity.getIssueFirstFiveFields(null, "querya",
                new HashSet(Arrays.asList(new Integer[] {new Integer(ids[0]), new Integer(ids[2])})));
        assertEquals("Crash on save", ((Issue) links.get(new Integer(ids[2]))).get("synopsis"));
        assertEquals(2, links.size());
    }

    @Test
    public void reminderFindsTheOpenIssuesArrivedTwoDaysAgo() throws Exception {
        // A reminder of project querya for the state open and the date field arrived.
        Reminder reminder = new Reminder("querya", "old");
        reminder.setState(new String[] {"open"});
        reminder.setSdtName("arrived");
        // Only the first fixture issue is due.
        Issue[] due = QueryEntity.doQuery(reminder);
        assertEquals(1, due.length);
        assertEquals(ids[0], due[0].getId());
    }
}
