/*
 * Checks Person's access rules against the in-memory project perm_p. access() adds four users to
 * Persons. pm_editor gets the user code edit, pm_submitter gets submit, the group pm_readers gets
 * view, and pm_outsider gets nothing. person() gives each Person its group and the project, which
 * the checks read. saveAllowed(0) is the case of a new issue, and 7 is an existing issue id.
 */
package com.normenix.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Who may open a project and view or save its issues, from the project's Access and the groups. */
public class PermissionTest {

    static Project project;

    @BeforeClass
    public static void access() {
        project = Project.getInstance("perm_p"); // in memory only
        Persons persons = Persons.getInstance();
        // Arguments in order: 0, the username, null, the full name, null, the group, true, null.
        // pm_outsider shares the group pm_staff but gets no code of its own.
        persons.add(0, "pm_editor", null, "Editor", null, "pm_staff", true, null);
        persons.add(0, "pm_reader", null, "Reader", null, "pm_readers", true, null);
        persons.add(0, "pm_outsider", null, "Outsider", null, "pm_staff", true, null);
        persons.add(0, "pm_submitter", null, "Submitter", null, "pm_staff", true, null);
        Access access = project.getAccess();
        access.put("pm_editor", Access.CODE_EDIT);
        access.put("pm_submitter", Access.CODE_SUBMIT);
        // pm_reader gets view only through its group pm_readers, not through a user entry.
        access.setAccessCodeOfGroup("pm_readers", Access.CODE_VIEW);
    }

    @AfterClass
    public static void forget() {
        // Removes the users again so the shared Persons of other test classes does not keep them.
        for (String u : new String[] {"pm_editor", "pm_reader", "pm_outsider", "pm_submitter"})
            Persons.getInstance().remove(u);
    }

    static Person person(String username) {
        Person p = new Person(username);
        p.setGroup(Persons.getInstance().getGroup(username));
        p.setProject(project);
        return p;
    }

    @Test
    public void withoutAccessNeitherTheProjectNorAnIssueOpens() {
        Person outsider = person("pm_outsider");
        // A null code: neither pm_outsider nor its group pm_staff has an entry in Access.
        assertNull(outsider.getAccessCode(project));
        assertFalse(outsider.viewAllowed(0));
        assertFalse(outsider.viewAllowed(7));
        assertFalse(outsider.saveAllowed(0));

        Person editor = person("pm_editor");
        assertEquals("edit", editor.getAccessCode(project));
        assertTrue(editor.viewAllowed(7));
        assertTrue(editor.saveAllowed(7));
        assertTrue(editor.canEdit());
    }

    @Test
    public void aReadOnlyGroupViewsButSavesNothing() {
        Person reader = person("pm_reader");
        assertEquals("view", reader.getAccessCode(project));
        assertTrue(reader.viewAllowed(7));
        assertFalse(reader.saveAllowed(0));
        assertFalse(reader.saveAllowed(7));
        assertFalse(reader.canEdit());
    }

    @Test
    public void submitCreatesIssuesButEditsNoneAndGuestsGetNoPreferences() {
        Person submitter = person("pm_submitter");
        assertTrue(submitter.saveAllowed(0));
        assertFalse(submitter.saveAllowed(7));
        // Group.GUEST may not have preferences, while an ordinary group such as pm_staff may.
        assertFalse(Permission.isPrefsAllowed(Group.GUEST));
        assertTrue(Permission.isPrefsAllowed("pm_staff"));
    }
}
