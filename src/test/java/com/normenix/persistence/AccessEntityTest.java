/*
 * Tests the saving and loading of a project's access rows on the live database: users with an
 * access code and roles, and groups with a code of their own. The class setup makes the tables,
 * removes any project row left over, makes two users in group acc_dev and inserts the project, so
 * that Project.getInstance finds it. Each test writes through one Access object and reads back
 * into a fresh one with loaded(), so the assertions see only what reached the tables.
 */
package com.normenix.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.normenix.bean.Access;
import com.normenix.bean.Person;
import com.normenix.bean.Persons;
import com.normenix.bean.Project;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The access of users and groups to a project, in table access. */
public class AccessEntityTest {

    /**
     * The id of the test project, put as a literal into the insert and the delete statements.
     */
    static final String P = "acc_p";
    static Project project;

    /**
     * Runs one update statement on a pooled connection and commits it; checkin sits in finally so
     * the connection goes back to the pool even when the statement or the commit throws.
     */
    public static void sql(String text) throws Exception {
        Connection con = DatabaseEntity.checkout();
        try (Statement st = con.createStatement()) {
            st.executeUpdate(text);
            DatabaseEntity.commit(con);
        } finally {
            DatabaseEntity.checkin(con);
        }
    }

    @BeforeClass
    public static void tables() throws Exception {
        // each only logs an error when the table or the row is there already
        for (String t : new String[] {"create_person", "create_usergroup", "create_project", "create_access", "create_seq"})
            TableManager.executeByQueryName(t, null, null);
        TableManager.executeByQueryName("sequence_insert", null, "person");
        // The teardown runs first as well, so a project row left by an earlier run is gone before
        // the insert below.
        drop();
        for (String u : new String[] {"acc_ann", "acc_bob"}) {
            // A user left by an earlier run is deleted first, since saving a new Person with a
            // name already taken is refused, as PersonEntityTest shows.
            if (PersonEntity.getPerson(u) != null)
                PersonEntity.delete(u);
            Person p = new Person(u);
            p.setGroup("acc_dev");
            PersonEntity.save(p);
        }
        sql("INSERT INTO project (id, name) VALUES ('" + P + "', 'Access test')");
        Persons.invalidate();
        project = Project.getInstance(P);
    }

    @AfterClass
    public static void drop() throws Exception {
        sql("DELETE FROM project WHERE id = '" + P + "'"); // a project without its tables, and its access
    }

    /**
     * A new Access of the project filled by load(), so a test reads what the database holds and
     * not the state of the object it saved.
     */
    static Access loaded() throws Exception {
        Access access = new Access(project);
        access.load();
        return access;
    }

    @Test
    public void savesTheAccessOfUsersAndGroupsAndItsChanges() throws Exception {
        // ann gets a code and the role acc_dev, bob a code, and the group acc_qa a code of its
        // own; the one save writes all of them.
        Access a = new Access(project);
        a.put("acc_ann", Access.CODE_EDIT);
        a.setRole("acc_ann", "acc_dev", null);
        a.put("acc_bob", Access.CODE_VIEW);
        a.setAccessCodeOfGroup("acc_qa", Access.CODE_SUBMIT);
        a.save();
        Access b = loaded();
        // Codes come back as the names edit, view and submit.
        assertEquals("edit", b.getCodeOfUser("acc_ann"));
        assertEquals(Collections.singleton("acc_dev"), b.getRole("acc_ann"));
        assertEquals("view", b.getCodeOfUser("acc_bob"));
        assertEquals("submit", b.getAccessCodeOfGroup("acc_qa"));

        // a second role (rows replaced), bob removed, the group's code changed
        a.put("acc_ann", Access.CODE_EDIT_OWN);
        // A second setRole adds to ann's roles: the reload shows both acc_dev and acc_qa.
        a.setRole("acc_ann", "acc_qa", null);
        // bob is taken out of the same object, and after the save the reload has no code for him.
        a.remove("acc_bob");
        a.setAccessCodeOfGroup("acc_qa", Access.CODE_CHANGE);
        a.save();
        b = loaded();
        assertEquals("edit_own", b.getCodeOfUser("acc_ann"));
        assertEquals(new HashSet(Arrays.asList("acc_dev", "acc_qa")), b.getRole("acc_ann"));
        assertNull(b.getCodeOfUser("acc_bob"));
        assertEquals("change", b.getAccessCodeOfGroup("acc_qa"));
    }

    @Test
    public void aDeletedGroupLosesItsAccessButItsMembersKeepTheirs() throws Exception {
        // ann gets her own code and the role acc_gone, and acc_gone its own view code.
        Access a = new Access(project);
        a.put("acc_ann", Access.CODE_EDIT);
        a.setRole("acc_ann", "acc_gone", null);
        a.setAccessCodeOfGroup("acc_gone", Access.CODE_VIEW);
        a.save();
        // deleteGroup takes a set of group names; ann keeps her own code, the group loses its
        // code, and her only role goes.
        AccessEntity.deleteGroup(Collections.singleton("acc_gone"));
        Access b = loaded();
        assertEquals("edit", b.getCodeOfUser("acc_ann"));
        // With her only role gone, getRole gives null, not an empty set.
        assertNull(b.getRole("acc_ann"));
        assertNull(b.getAccessCodeOfGroup("acc_gone"));
    }
}
