/*
 * Tests Issue, Trail and related beans against the shared projects issuea and issueb, building
 * issues as the web layer does and reading them back by Issue.load or by SQL through IssueFixture.
 * submit makes and saves a new issue with its first trail; change reloads a saved issue, starts a
 * new trail from the last one, applies a state and responsible change for a developer and saves.
 * Most tests chain the two helpers, and both switch mail off before saving. Rows accumulate across
 * tests, so assertions look at their own issues by id or synopsis.
 */
package com.normenix.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.normenix.persistence.FileEntity;
import com.normenix.persistence.TrailEntity;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issues of the test projects issuea and issueb in the database (mails disabled). */
public class IssueTest {
    /**
     * Set once by projects() and shared by every test, so one test's changes to a project object
     * must be undone in a finally block.
     */
    static Project a;
    static Project b;

    @BeforeClass
    public static void projects() throws Exception {
        a = IssueFixture.project("issuea");
        b = IssueFixture.project("issueb");
    }

    /** A new issue as IssueServlet makes it: originator, first trail, automatic assignment. */
    static Issue submit(Project p, String synopsis, String category, String author) throws Exception {
        Issue issue = new Issue(p);
        // Switched off before save, so saving sends no notices.
        issue.disableEmail();
        issue.set("synopsis", synopsis);
        issue.set("originator", author);
        Trail trail = new Trail(issue);
        trail.set("author", author);
        trail.set("state", p.getNewState());
        trail.set("category", category);
        trail.set("detail", "first text");
        issue.addTrail(trail);
        // Called after addTrail, so the issue already holds the trail whose category decides the
        // assignee; submitNewIssue expects different assignees for two categories.
        trail.set("responsible", issue.defaultAssignee(p.getNewState(), null));
        issue.save();
        return issue;
    }

    /** The next trail of a saved issue, as IssueServlet adds it for a change with notes. */
    static Issue change(Issue issue, String user, String state, String responsible, String detail)
            throws Exception {
        // Works on a fresh load rather than the caller's object and returns another fresh load, so
        // callers always see what the database holds.
        Issue loaded = Issue.load(issue.getProject(), issue.getId());
        loaded.disableEmail();
        Trail last = loaded.getLastTrail();
        Trail trail = new Trail(loaded);
        // The new trail starts as a copy of the last one, so a field left alone is not marked
        // changed; editAlongTheWorkflowAddsTrails checks this for category.
        trail.set("category", last.get("category"));
        trail.set("state", last.get("state"));
        trail.set("responsible", last.get("responsible"));
        trail.set("author", user);
        trail.set("detail", detail);
        // Applies the move from the old state and responsible to the new ones for a member of the
        // developer group; a move outside the workflow is expected to end in PermissionException.
        trail.set(new HashSet(Collections.singleton("developer")), last.get("state"), state,
                last.get("responsible"), responsible, false);
        loaded.addTrail(trail);
        loaded.save();
        return Issue.load(issue.getProject(), issue.getId());
    }

    /** The trail counter one behind, as an older counter restored: the next trail's number is taken. */
    static void trailCounterBehind() throws Exception {
        // For example, with trails stored up to id 40 the counter is reset to 39, so the next
        // number it gives out is 40, already in use.
        com.normenix.persistence.Sequence.reset("issuea", "trail",
                Integer.parseInt(IssueFixture.query("SELECT MAX(id) - 1 FROM issuea_trail")));
    }

    @Test
    public void anIssueIsSavedWhenTheTrailCounterIsBehind() throws Exception {
        // Two issues come first so that the ids behind the reset counter are already taken.
        Issue older = submit(a, "Before the restore", "hardware", "carol");
        submit(a, "Newer", "hardware", "carol");
        trailCounterBehind();
        Issue issue = submit(a, "After the restore", "hardware", "carol");
        // The save still stores exactly one issue row and keeps its author, though its first trail
        // number was taken.
        assertEquals("1", IssueFixture.query("SELECT COUNT(*) FROM issuea_issue WHERE synopsis = 'After the restore'"));
        assertEquals("carol", Issue.load(a, issue.getId()).getOriginalAuthor());

        // Ages the older issue's trails by an hour before the counter is set back again, so the
        // edit below is the later trail.
        IssueFixture.update("UPDATE issuea_trail SET date = date - INTERVAL 1 HOUR WHERE issue_id = " + older.getId());
        trailCounterBehind(); // on an edit an hour later
        change(older, "bob", "analyzed", "bob", "checked");
        assertEquals("1", IssueFixture.query("SELECT COUNT(*) FROM issuea_issue WHERE synopsis = 'Before the restore'"));
        // Two trails, so the edit added one and did not overwrite or drop one under the reused
        // number.
        assertEquals(2, Issue.load(a, older.getId()).getTrailArray().length);
    }

    @Test
    public void aWorkflowEntryOfARemovedStateIsDeletedWhenTheProjectIsSaved() throws Exception {
        // Adds a kind-1 workflow entry for a state with "open" as its one successor.
        a.getWorkflow().put("gone", 1, new String[] {"open"});
        a.getWorkflow().save();
        // Saving the project must drop the entry, leaving exactly three kind-1 entries for issuea.
        a.save(); // the state gone is not one of issuea's
        assertEquals("0", IssueFixture.query("SELECT COUNT(*) FROM workflow WHERE project = 'issuea' AND name = 'gone'"));
        assertEquals("3", IssueFixture.query("SELECT COUNT(*) FROM workflow WHERE project = 'issuea' AND kind = 1"));
    }

    @Test
    public void aReloadKeepsTheUsersGroupsAndDeniedFieldsInView() throws Exception {
        Set guests = Collections.singleton("guest");
        // Read once before any reload, as the value every later call must still return.
        String[] denied = b.deniedFields(guests); // notes and the other fields guests may not see
        Persons persons = Persons.getInstance();
        Group groups = Group.getInstance();
        // Drops and reloads the person, group and project caches 30 times while this thread keeps
        // asking the objects it fetched beforehand.
        Thread reloads = new Thread(() -> {
            for (int i = 0; i < 30; i++) {
                Persons.invalidate();
                Persons.getInstance();
                Group.invalidate();
                Group.getInstance();
                b.setExpired();
                Project.getInstance("issueb");
            }
        });
        reloads.start();
        // The checks repeat for as long as the reloads run, so each may fall between an invalidate
        // and the next load.
        while (reloads.isAlive()) {
            assertTrue(persons.contains("carol", false));
            assertTrue(groups.contains("developer"));
            assertArrayEquals(denied, b.deniedFields(guests));
        }
    }

    @Test
    public void submitNewIssue() throws Exception {
        Issue first = submit(a, "Crash on start", "hardware", "carol");
        Issue second = submit(a, "Typo", "software", "carol");
        // Ids of one project follow each other when nothing else submits in between.
        assertEquals(first.getId() + 1, second.getId());
        Issue loaded = Issue.load(a, second.getId());
        assertEquals("Typo", loaded.get("synopsis"));
        assertEquals("carol", loaded.getOriginalAuthor());
        assertEquals("open", loaded.get("state"));
        assertEquals("alice", loaded.get("responsible")); // assignment of the category
        // The other category gives the other assignee.
        assertEquals("bob", Issue.load(a, first.getId()).get("responsible"));
        assertEquals("first text", loaded.get("detail"));
        // The arrival time lies within the last 60 seconds.
        assertTrue(System.currentTimeMillis() - loaded.getArrivedDate() < 60000);
    }

    @Test
    public void editionLimitRefusesTheIssuePastIt() throws Exception {
        int limit = Project.Edition.num99();
        assertEquals(99, limit); // free edition: no licence
        // Fills issueb up to the limit with bare rows numbered from 90000 plus the count; with 10
        // issues stored, ids 90010 to 90098 are inserted, 89 rows, making 99.
        String count = IssueFixture.query("select count(*) from issueb_issue");
        StringBuilder rows = new StringBuilder();
        for (int i = Integer.parseInt(count); i < limit; i++)
            rows.append(rows.length() == 0 ? "" : ",").append("(").append(90000 + i).append(")");
        IssueFixture.update("insert into issueb_issue (id) values " + rows);
        try {
            // With exactly the limit stored, the next submit must throw InfoException with the
            // edition message.
            submit(b, "One too many", "software", "bob");
            fail();
        } catch (InfoException expected) {
            assertEquals(MessageCode.get("edition.limit"), expected.getMessage());
        } finally {
            // Removed even when the test fails, so the limit does not block later submits to
            // issueb.
            IssueFixture.update("delete from issueb_issue where id >= 90000");
        }
    }

    @Test
    public void missingMandatoryFieldIsNamed() throws Exception {
        // Neither saved nor sent: mandatory fields are checked on the issue in memory.
        Issue issue = new Issue(a);
        issue.set("synopsis", "Disk");
        Trail trail = new Trail(issue);
        trail.set("category", "hardware");
        issue.addTrail(trail);
        // Marks field_1 mandatory for trails of category hardware.
        a.getFieldEdit().setMandatory("category", "hardware", Arrays.asList("field_1"));
        try {
            // The empty mandatory fields come back as a set of names, and as null, not an empty
            // set, once all are filled.
            assertEquals(Collections.singleton("field_1"), issue.getNullMandatoryFields());
            issue.set("field_1", "2.0");
            assertNull(issue.getNullMandatoryFields());
        } finally {
            // Cleared in finally because the project object is shared with the other tests.
            a.getFieldEdit().clearMandatory("category");
        }
    }

    @Test
    public void editAlongTheWorkflowAddsTrails() throws Exception {
        Issue issue = submit(a, "Slow list", "software", "carol");
        issue = change(issue, "alice", "analyzed", "bob", "assigned to bob");
        Trail[] trails = issue.getTrailArray();
        assertEquals(2, trails.length);
        // isChanged tells, per trail, which fields differ from the trail before it.
        assertTrue(trails[1].isChanged("state"));
        assertTrue(trails[1].isChanged("responsible"));
        assertFalse(trails[1].isChanged("category"));
        assertEquals("open", trails[0].get("state"));
        assertEquals("analyzed", trails[1].get("state"));
        assertEquals("alice", trails[0].get("responsible"));
        assertEquals("bob", issue.get("responsible"));
        // The last modifier is the author of the newest trail.
        assertEquals("alice", issue.getLastModifiedBy());

        issue = change(issue, "bob", "closed", "bob", "done");
        assertTrue(issue.isClosed());
        // The closed date is not earlier than the date of the trail that closed it.
        assertTrue(issue.getClosedDate() >= issue.getTrailArray()[1].getDate());
        try {
            change(issue, "bob", "analyzed", null, "no way"); // closed -> analyzed is not in the workflow
            fail();
        } catch (PermissionException expected) {
        }
    }

    @Test
    public void moveToAnotherProject() throws Exception {
        Issue issue = submit(a, "Wrong project", "software", "carol");
        int oldId = issue.getId();
        Issue loaded = Issue.load(a, oldId);
        // move takes the acting person and the target project id, and changes the loaded object's
        // project and id.
        loaded.move(new Person("bob"), "issueb");
        assertEquals("issueb", loaded.getProjectId());
        Issue moved = Issue.load(b, loaded.getId());
        assertEquals("Wrong project", moved.get("synopsis"));
        // The moved detail starts with a move note and still ends with the first trail's text.
        assertTrue(moved.get("detail").startsWith("Moved from"));
        assertTrue(moved.get("detail").endsWith("first text"));
        try {
            // The old id no longer loads from the first project; a missing issue is reported as
            // InfoException.
            Issue.load(a, oldId);
            fail();
        } catch (InfoException gone) {
        }

        // a move that fails leaves the issue and every trail with its own id
        Issue kept = change(submit(a, "Stays here", "software", "carol"), "bob", "analyzed", null, "second");
        try {
            // The target project does not exist; either a database error or InfoException is
            // accepted.
            kept.move(new Person("bob"), "nosuchproject");
            fail();
        } catch (com.normenix.persistence.DBException | InfoException expected) {
        }
        Issue stored = Issue.load(a, kept.getId());
        // The object's trail ids still match the stored ones, so neither side was renumbered by
        // the failed move.
        assertEquals(stored.getTrailArray()[0].getId(), kept.getTrailArray()[0].getId());
        assertEquals(stored.getTrailArray()[1].getId(), kept.getTrailArray()[1].getId());
    }

    @Test
    public void deleteIssues() throws Exception {
        Issue one = submit(a, "Duplicate 1", "software", "carol");
        Issue two = submit(a, "Duplicate 2", "software", "carol");
        // Deletes the trails of the listed issue ids in project issuea, after which the issue does
        // not load either.
        TrailEntity.delete("issuea", Arrays.asList(one.getId(), two.getId()));
        assertEquals("0", IssueFixture.query("select count(*) from issuea_trail where issue_id in ("
                + one.getId() + "," + two.getId() + ")"));
        try {
            Issue.load(a, two.getId());
            fail();
        } catch (InfoException gone) {
        }
    }

    @Test
    public void branchCopiesTheTrailTexts() throws Exception {
        Issue issue = change(submit(a, "Parent", "software", "carol"), "alice", "analyzed", "alice", "second text");
        // Id 0 makes the issue count as new, so the form is filled from it as a branch and not as
        // an edit.
        issue.setId(0); // IssueServlet's branch event
        IssueForm form = new IssueForm(issue);
        assertEquals(0, form.getIssueId());
        assertEquals("Parent", form.get("synopsis"));
        // The form takes the first trail's state, not the parent's current "analyzed".
        assertEquals("open", form.get("state"));
        String detail = form.get("detail");
        // The detail holds every trail text, oldest first; later texts follow a prefix ending in
        // ": ".
        assertTrue(detail, detail.startsWith("first text"));
        assertTrue(detail, detail.endsWith(": second text"));
    }

    @Test
    public void lockHeldUntilUnlocked() throws Exception {
        Issue issue = submit(a, "Shared", "software", "carol");
        Issue byBob = Issue.load(a, issue.getId());
        // Owner and time are set on the object; lock() then stores them.
        byBob.setLockedBy("bob");
        byBob.setLockedDate(System.currentTimeMillis());
        byBob.lock();
        assertEquals("bob", Issue.load(a, issue.getId()).getLockedBy());

        Issue byAlice = Issue.load(a, issue.getId());
        byAlice.setLockedBy("alice");
        try {
            // A lock attempt while another user holds the lock throws InfoException and puts the
            // holder's name into the object.
            byAlice.lock();
            fail();
        } catch (InfoException held) {
            assertEquals("bob", byAlice.getLockedBy());
        }
        // unlock works by project id and user name, not by issue.
        Issue.unlock("issuea", "bob");
        assertNull(Issue.load(a, issue.getId()).getLockedBy());
        // Set again because the failed attempt replaced it with the holder's name.
        byAlice.setLockedBy("alice");
        byAlice.lock();
        assertEquals("alice", Issue.load(a, issue.getId()).getLockedBy());
    }

    @Test
    public void attachmentsComeBackByteForByte() throws Exception {
        Issue issue = new Issue(a);
        issue.disableEmail();
        issue.set("synopsis", "With files");
        Trail trail = new Trail(issue);
        trail.set("author", "bob");
        trail.set("state", "open");
        trail.set("detail", "see the files");
        // 3000 bytes cycle through every byte value 0 to 255, so any change by text conversion or
        // truncation shows in the comparison.
        byte[] binary = new byte[3000];
        for (int i = 0; i < binary.length; i++)
            binary[i] = (byte) i;
        trail.addFile(new File("data.bin", "application/octet-stream", binary));
        trail.addFile(new File("notes.txt", "text/plain", "a\nb".getBytes("UTF-8")));
        issue.addTrail(trail);
        issue.save();

        // The reloaded trail lists file names; the content is loaded separately by trail id and
        // name.
        Trail saved = Issue.load(a, issue.getId()).getLastTrail();
        assertEquals(2, saved.getFilenames().length);
        File file = FileEntity.loadFile("issuea", saved.getId(), "data.bin");
        assertArrayEquals(binary, file.getContent());
        assertEquals("application/octet-stream", file.getType());
        assertEquals(2, saved.getFilesSaved().size());
    }

    @Test
    public void quickCloseReportsTheIssuesItMayNotClose() throws Exception {
        // One issue stays open and one is analyzed; the developer may close only the analyzed one.
        Issue open = submit(a, "Still open", "software", "carol");
        Issue analyzed = change(submit(a, "Analyzed", "software", "carol"), "alice", "analyzed", "alice", "ok");
        Issue[] list = {Issue.load(a, open.getId()), analyzed};
        Map byId = new HashMap();
        for (Issue i : list) {
            // Responsible is replaced by the full name, the form the list holds, before the close
            // runs.
            i.set("responsible", Persons.getInstance().getFullname(i.get("responsible"))); // as in the list
            byId.put(String.valueOf(i.getId()), i);
        }
        // Maps project id to a map from issue id, as a string, to the issue.
        Map data = new HashMap();
        data.put("issuea", byId);
        QuickAction action = new QuickAction();
        action.close(list, data, "alice", new HashSet(Collections.singleton("developer")), false);
        // The error is the denial message followed by each refused issue as project:id with its
        // state in brackets.
        assertEquals(MessageCode.get("close.denied") + "issuea:" + open.getId() + " (open)", action.getError());
        assertTrue(Issue.load(a, analyzed.getId()).isClosed());
        assertEquals("open", Issue.load(a, open.getId()).get("state"));
        // The analyzed issue was closed and its closing trail's notes begin with the acting user's
        // name.
        assertTrue(Issue.load(a, analyzed.getId()).getLastTrail().getNotes().startsWith("Changed by alice"));
    }

    @Test
    public void aQuickCloseNotesAnEditorWithAQuoteInTheName() throws Exception {
        Issue analyzed = change(submit(a, "Analyzed too", "software", "carol"), "alice", "analyzed", "alice", "ok");
        analyzed.set("responsible", Persons.getInstance().getFullname(analyzed.get("responsible")));
        Map data = new HashMap();
        data.put("issuea", Collections.singletonMap(String.valueOf(analyzed.getId()), analyzed));
        // The acting user's name contains an apostrophe and must reach the notes unchanged.
        new QuickAction().close(new Issue[] {analyzed}, data, "o'neil", new HashSet(Collections.singleton("developer")),
                false);
        assertTrue(Issue.load(a, analyzed.getId()).getLastTrail().getNotes().startsWith("Changed by o'neil"));
    }

    @Test
    public void aReceiptGoesOnlyToAnAddressOfTheFirstTrail() throws Exception {
        Issue issue = new Issue(a);
        issue.disableEmail();
        issue.set("synopsis", "Mailed in");
        Trail trail = new Trail(issue);
        trail.set("author", "visitor");
        trail.set("state", a.getNewState());
        trail.set("category", "software");
        trail.set("detail", "first text");
        // Puts a "to:" address on the copy list of the first trail.
        trail.set("cc", "to:joann@example.org");
        issue.addTrail(trail);
        trail.set("responsible", issue.defaultAssignee(a.getNewState(), null));
        issue.save();
        Issue saved = Issue.load(a, issue.getId());
        assertNotNull(saved.getReceiptWithEmail("joann@example.org"));
        // An address not on that list, even in the same domain, gets no receipt.
        assertNull(saved.getReceiptWithEmail("ann@example.org"));
    }
}
