package com.normenix.bean;

import com.normenix.persistence.PersonEntity;
import com.normenix.util.Field;

/**
 * The test project querya (src/test/resources/projects) with four issues for the query,
 * report and export tests: field_0 a menu, field_1 a number, field_2 a date.
 * <pre>
 *  #  synopsis             category  state     field_0  field_1  field_2     arrived
 *  0  Printer jams paper   hardware  open      windows  5        2024-01-10  2024-01-10
 *  1  Screen flickers      software  analyzed  linux    12       2024-03-05  2024-03-01
 *  2  Crash on save        software  closed    windows  20                   2024-02-01 (closed 02-15)
 *  3  Typo in manual       software  open      linux    7                    now
 * </pre>
 */
public final class QueryFixture {
    public static Project project;
    public static int[] ids;

    private QueryFixture() {
    }

    public static synchronized Project project() throws Exception {
        // Built once per JVM; ids is filled in the same call.
        if (project != null)
            return project;
        Project p = IssueFixture.project("querya");
        // The types are saved before any issue, so field_1 is kept as a number and field_2 as a
        // date.
        p.getFieldBase().setType("field_1", Field.NUMBER);
        p.getFieldBase().setType("field_2", Field.DATE_TIME);
        p.save();
        ids = new int[4];
        ids[0] = submit(p, "Printer jams paper", "hardware", "windows", "5", "2024-01-10 00:00:00").getId();
        ids[1] = submit(p, "Screen flickers", "software", "linux", "12", "2024-03-05 00:00:00").getId();
        // A null due date leaves field_2 empty.
        ids[2] = submit(p, "Crash on save", "software", "windows", "20", null).getId();
        ids[3] = submit(p, "Typo in manual", "software", "linux", "7", null).getId();
        change(p, ids[1], "analyzed");
        // ids[2] goes through analyzed before closed, so it has three trails.
        change(p, ids[2], "analyzed");
        change(p, ids[2], "closed");
        // This runs after every change because it rewrites trail dates; ids[3] is left alone and
        // keeps the time of this run.
        dates(ids[0], "2024-01-10 09:00:00", null);
        dates(ids[1], "2024-03-01 09:00:00", "2024-03-02 09:00:00");
        dates(ids[2], "2024-02-01 09:00:00", "2024-02-15 09:00:00");
        // Set only once every issue is in, so project() never returns a half-filled project.
        project = p;
        return p;
    }

    /** A user of the project (alice: change, bob: edit, carol: submit) working in it. */
    public static Person person(String username) throws Exception {
        // The user must already be in the database; a missing one gives null, and setProject then
        // throws NullPointerException.
        Person person = PersonEntity.getPerson(username);
        person.setProject(project());
        return person;
    }

    private static Issue submit(Project p, String synopsis, String category, String platform, String cost,
            String due) throws Exception {
        Issue issue = new Issue(p);
        // Saving the issue must send no mail.
        issue.disableEmail();
        issue.set("synopsis", synopsis);
        issue.set("originator", "carol");
        issue.set("field_0", platform);
        issue.set("field_1", cost);
        issue.set("field_2", due);
        Trail trail = new Trail(issue);
        trail.set("author", "carol");
        trail.set("state", "open");
        trail.set("category", category);
        trail.set("responsible", "bob");
        trail.set("detail", "Seen on " + platform);
        issue.addTrail(trail);
        issue.save();
        return issue;
    }

    private static void change(Project p, int id, String state) throws Exception {
        Issue issue = Issue.load(p, id);
        issue.disableEmail();
        Trail last = issue.getLastTrail();
        Trail trail = new Trail(issue);
        // The category is carried over from the last trail, so a change of state keeps it.
        trail.set("category", last.get("category"));
        trail.set("responsible", "alice");
        trail.set("author", "bob");
        trail.set("state", state);
        trail.set("detail", "now " + state);
        issue.addTrail(trail);
        issue.save();
    }

    // arrival (and first trail) and the date of the later trails
    private static void dates(int id, String arrived, String later) throws Exception {
        IssueFixture.update("update querya_issue set arrived = '" + arrived + "' where id = " + id);
        IssueFixture.update("update querya_trail set date = '" + arrived + "' where issue_id = " + id);
        if (later != null)
            IssueFixture.update("update querya_trail set date = '" + later + "' where issue_id = " + id
                    + " and id > (select m from (select min(id) m from querya_trail where issue_id = " + id + ") x)");
    }
}
