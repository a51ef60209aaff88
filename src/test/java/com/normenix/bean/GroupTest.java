/*
 * Tests saving the group list in the form the group page sends: one "name[, type]" line per group.
 * keep() records the current lines before each test. saved() saves those lines plus the test's
 * own, then fetches a fresh Group, so the checks read what was stored. restore() removes the test
 * user and saves only the kept lines, dropping any group a test added.
 */
package com.normenix.bean;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.normenix.persistence.TableManager;
import com.normenix.util.InfoException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The groups (table usergroup) as the group page sends them: one line "name[, type]" each. */
public class GroupTest {

    /**
     * The lines recorded before each test; every saved() call starts from them.
     */
    private List<String> before;

    @BeforeClass
    public static void tables() {
        // The tables are created in case they do not exist yet; both calls pass null for the other
        // two arguments.
        TableManager.executeByQueryName("create_usergroup", null, null);
        TableManager.executeByQueryName("create_person", null, null);
    }

    /** The group lines now, with the groups of the users (other tests' too), that must stay. */
    public static List<String> lines() {
        List<String> lines = new ArrayList<String>();
        for (Iterator it = Group.getInstance().getAllGroupsWithType().iterator(); it.hasNext();) {
            String line = (String) it.next();
            // Lines for which Group.isAdmin is true are left out of the list to save.
            if (!Group.isAdmin(line))
                lines.add(line);
        }
        for (Iterator it = Persons.getInstance().getUserGroups().keySet().iterator(); it.hasNext();) {
            String group = (String) it.next();
            // Adds each group that users belong to but that is absent from the group list. Saving
            // without such a group fails, as aGroupThatHasUsersIsNotDeleted shows.
            if (!Group.getInstance().contains(group))
                lines.add(group);
        }
        return lines;
    }

    @Before
    public void keep() {
        before = lines();
    }

    @After
    public void restore() throws Exception {
        Persons.getInstance().remove("gt_user");
        saved();
    }

    // saves the groups there before and these lines; the group list as loaded again
    private Group saved(String... lines) throws Exception {
        List<String> all = new ArrayList<String>(before);
        all.addAll(Arrays.asList(lines));
        // reload replaces the group list with these lines. invalidate after save makes the next
        // getInstance load the groups again rather than return the edited object.
        Group.getInstance().reload(all.toArray(new String[0]));
        Group.getInstance().save();
        Group.invalidate();
        return Group.getInstance();
    }

    @Test
    public void addsRenamesAndDeletesGroupsAndAnEmptyNameMakesNone() throws Exception {
        // "" and "  " make no group, and "gt_cust, guest" gives gt_cust the type guest.
        Group g = saved("gt_dev", "gt_cust, guest", "", "  ");
        assertTrue(g.contains("gt_dev"));
        assertTrue(g.isTypeGuest("gt_cust"));
        assertFalse(g.contains(""));

        // Dropping gt_dev and adding gt_developers shows up as a rename. Saving "gt_cust" with no
        // type takes away its guest type.
        g = saved("gt_developers", "gt_cust");
        assertFalse(g.contains("gt_dev"));
        assertTrue(g.contains("gt_developers"));
        assertFalse(g.isTypeGuest("gt_cust"));

        g = saved();
        assertFalse(g.contains("gt_developers") || g.contains("gt_cust"));
    }

    @Test
    public void aGroupThatHasUsersIsNotDeleted() throws Exception {
        saved("gt_used");
        Persons.getInstance().add(0, "gt_user", null, "Group user", null, "gt_used", true, null);
        try {
            // Saving without gt_used while gt_user is still in it must throw an InfoException
            // whose message ends with "gt_used: gt_user".
            saved();
            fail();
        } catch (InfoException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("gt_used: gt_user"));
        }
        Persons.getInstance().remove("gt_user");
        // Drops the cached group list before the next save, so saved() works from a fresh load.
        Group.invalidate();
        assertFalse(saved().contains("gt_used"));
    }
}
