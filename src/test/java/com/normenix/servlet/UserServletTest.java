/*
 * Drives UserServlet as the administrator through ServletCall. It checks the redirects, the
 * session message, and what reaches both the person table and the in-memory Persons list. Setup
 * creates the needed tables and a us_staff group, and removes test users left by earlier runs.
 * Each change is read back with stored, which loads a person by the id that Persons holds. The
 * duplicate case shows the servlet reporting a conflict that the in-memory list does not know of.
 */
package com.normenix.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.normenix.bean.Group;
import com.normenix.bean.Person;
import com.normenix.bean.Persons;
import com.normenix.persistence.AccessEntityTest;
import com.normenix.persistence.PersonEntity;
import com.normenix.persistence.TableManager;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.URIParameterEncoder;

import java.util.Iterator;

import org.junit.BeforeClass;
import org.junit.Test;

/** The administration of the users (UserServlet, /user) by the administrator. */
public class UserServletTest {

    /**
     * Administrator built once in setup, with its admin data loaded, and sent with every call.
     */
    static Person admin;

    @BeforeClass
    public static void tables() throws Exception {
        for (String t : new String[] {"create_person", "create_usergroup", "create_project", "create_seq"})
            TableManager.executeByQueryName(t, null, null);
        TableManager.executeByQueryName("sequence_insert", null, "person");
        // INSERT IGNORE keeps a rerun from failing when the group already exists.
        AccessEntityTest.sql("INSERT IGNORE INTO usergroup (id) VALUES ('us_staff')");
        Group.invalidate();
        // Users left by an interrupted earlier run are deleted first, since the tests create them
        // by these names.
        for (String u : new String[] {"us_ann", "us_bob", "us_dup"})
            if (PersonEntity.getPerson(u) != null)
                Person.delete(u);
        Persons.invalidate();
        admin = new Person("admin");
        admin.setGroup(Group.ADMIN);
        admin.loadAdmin();
    }

    static ServletCall post(String... nameValues) throws Exception {
        // Every post carries a token through withToken and goes to a new UserServlet instance.
        return new ServletCall(admin, nameValues).withToken().send(new UserServlet());
    }

    /**
     * Loads by the id that the in-memory Persons list holds for the name, so a passing read also
     * shows that the list was updated.
     */
    static Person stored(String username) throws Exception {
        return Person.load(Persons.getInstance().getPersonId(username));
    }

    /**
     * Expected text: the message of the key with its placeholder filled by the name.
     */
    static String message(String key, String name) {
        return StringUtil.replace(MessageCode.get(key), name);
    }

    @Test
    public void theAdminAddsEditsAndDeletesAUser() throws Exception {
        // The first save sends an empty password; the edit below sends none.
        ServletCall add = post("action", "save", "username", "us_ann", "fullname", "Ann",
                "email", "ann@example.com", "group", Group.GUEST, "password", "");
        assertEquals("/users.jsp?msg", add.redirect);
        assertEquals(message("user.saved", "us_ann"), add.message());
        Person ann = stored("us_ann");
        assertEquals("Ann", ann.getFullname());
        assertEquals(Group.GUEST, ann.getGroup());

        // Saving an existing name updates that user instead of adding a second one; fullname,
        // email and group all change.
        post("action", "save", "username", "us_ann", "fullname", "Ann Smith",
                "email", "ann.smith@example.com", "group", "us_staff");
        ann = stored("us_ann");
        assertEquals("Ann Smith", ann.getFullname());
        assertEquals("ann.smith@example.com", ann.getEmail());
        assertEquals("us_staff", ann.getGroup());

        ServletCall delete = post("action", "delete", "username", "us_ann");
        assertEquals(message("user.deleted", "us_ann"), delete.message());
        // After the delete, Persons answers 0 for the name and the database has no row for it.
        assertEquals(0, Persons.getInstance().getPersonId("us_ann"));
        assertNull(PersonEntity.getPerson("us_ann"));
    }

    @Test
    public void anEmptyAndADuplicateUserNameAnswerWithTheirMessage() throws Exception {
        // A name of a single blank is refused with the message of user.name.empty.
        assertEquals(MessageCode.get("user.name.empty"), post("action", "save", "username", " ").message());

        new Person("us_dup").save(); // in the database, not yet among the Persons in memory
        ServletCall dup = post("action", "save", "username", "us_dup", "fullname", "Dup");
        // The failure message and its cause are joined by one space, each with the name filled in.
        assertEquals(message("user.save.failed", "us_dup") + " " + message("person.exists", "us_dup"),
                dup.message());
    }

    @Test
    public void theActiveUsersNeedTheLicenceTheUserStatusDoesNot() throws Exception {
        // A GET with action=active and no token; the body holds only the edition notice.
        ServletCall active = new ServletCall(admin, "action", "active");
        active.method = "GET";
        active.send(new UserServlet());
        assertEquals("Not available in this edition.", active.text.toString().trim());
        boolean listed = false; // what the licensed edition shows: the user of a session
        // getActiveUsers yields String arrays, and at least one must start with the admin's
        // display name.
        for (Iterator it = SessionUtil.getActiveUsers().iterator(); it.hasNext();)
            listed |= admin.getDisplay().equals(((String[]) it.next())[0]);
        assertTrue(listed);

        post("action", "save", "username", "us_bob", "fullname", "Bob");
        ServletCall off = post("action", "deactivate", "username", "us_bob");
        // Deactivating redirects to the user's page with the name URL-encoded in UTF-8; both the
        // stored flag and Persons record the change.
        assertEquals("/users.jsp?user=" + URIParameterEncoder.encode("us_bob", "UTF-8"), off.redirect);
        assertFalse(stored("us_bob").isActive());
        assertTrue(Persons.getInstance().isDeactivatedUser("us_bob"));
        post("action", "activate", "username", "us_bob");
        assertTrue(stored("us_bob").isActive());
    }
}
