/*
 * Creates the project us8perm with two field values, an admin and a developer in group us_staff,
 * and calls servlets in process through ServletCall. The tests check that PermissionServlet stores
 * the groups denied a field and those that may only read it, that a missing project is reported,
 * and that the user, group and permission servlets refuse a missing token and a non-administrator.
 * drop runs both before setup and after the class, so setup starts without the project row, its
 * tables or the us_dev person.
 */
package com.normenix.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.normenix.bean.Group;
import com.normenix.bean.Person;
import com.normenix.bean.Persons;
import com.normenix.bean.Project;
import com.normenix.persistence.AccessEntityTest;
import com.normenix.persistence.TableManager;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;

import java.util.Arrays;

import javax.servlet.http.HttpServlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The permissions of a project's fields (PermissionServlet, /permission), and what the user,
 * group and permission servlets refuse.
 */
public class PermissionServletTest {

    /**
     * Project id shared by the setup, the servlet parameters and drop().
     */
    static final String ID = "us8perm";
    static Person admin;
    static Person developer;

    @BeforeClass
    public static void create() throws Exception {
        drop();
        Project project = Project.getInstance(ID);
        // Gives the fields state and category one value each before save writes the project.
        project.getFieldSet().put("state", "open", 0, null, null, null, null);
        project.getFieldSet().put("category", "software", 0, null, null, null, null);
        project.save();
        admin = new Person("admin");
        admin.setGroup(Group.ADMIN);
        admin.loadAdmin();
        developer = new Person("us_dev");
        developer.setGroup("us_staff");
        // Registers the developer with Persons and gives him the project, so the servlets find a
        // non-admin user of it.
        Persons.getInstance().add(developer);
        developer.setProject(project);
    }

    @AfterClass
    public static void drop() throws Exception {
        Persons.getInstance().remove("us_dev");
        // Deletes the project row by id, then drops the project's own tables.
        AccessEntityTest.sql("DELETE FROM project WHERE id = '" + ID + "'");
        new TableManager().dropTables(ID);
    }

    @Test
    public void savesTheGroupsDeniedAFieldAndThoseThatMayOnlyReadIt() throws Exception {
        String[] fields = Project.getInstance(ID).controlledFields();
        // Uses category when the page offers it, otherwise the first controlled field.
        String field = Arrays.asList(fields).contains("category") ? "category" : fields[0];
        // Parameters come in name/value pairs: the field's name lists a denied group, and the
        // field name plus _readonly lists a group that may only read it.
        ServletCall call = new ServletCall(admin, "project", ID, field, "us_staff", field + "_readonly", Group.GUEST)
                .withToken().send(new PermissionServlet());
        // Success redirects to the permission page of the same project with msg, and the message
        // is permission.saved with the project id filled in.
        assertEquals("/permission.jsp?msg&project=" + ID, call.redirect);
        assertEquals(StringUtil.replace(MessageCode.get("permission.saved"), ID), call.message());
        assertTrue(Project.getInstance(ID).getDeniedGroupsByField(field).contains("us_staff"));
        assertTrue(Project.getInstance(ID).getReadOnlyGroupsByField(field).contains(Group.GUEST));

        // Without a project parameter, the message is the error text, a space and param.missing
        // naming project.
        ServletCall none = new ServletCall(admin).withToken().send(new PermissionServlet());
        assertEquals(MessageCode.get("error") + " " + StringUtil.replace(MessageCode.get("param.missing"), "project"),
                none.message());
    }

    @Test
    public void everyFieldThePageOffersCanBeDenied() throws Exception {
        String[] fields = Project.getInstance(ID).controlledFields();
        // Two slots per field plus two for the project pair; with three fields that is 8 entries,
        // field i at index 2i+2 and its group at 2i+3.
        String[] params = new String[2 * fields.length + 2];
        params[0] = "project";
        params[1] = ID;
        for (int i = 0; i < fields.length; i++) {
            params[2 * i + 2] = fields[i];
            params[2 * i + 3] = "us_staff";
        }
        ServletCall call = new ServletCall(admin, params).withToken().send(new PermissionServlet());
        assertEquals(StringUtil.replace(MessageCode.get("permission.saved"), ID), call.message());
        for (String field : fields)
            assertTrue(field, Project.getInstance(ID).getDeniedGroupsByField(field).contains("us_staff"));
    }

    @Test
    public void theUserGroupAndPermissionServletsRefuseNonAdminsAndRequestsWithoutToken() throws Exception {
        String denied = MessageCode.get("admin.denied");
        // Only the text before the {0} placeholder is compared, so the check does not depend on
        // what fills the placeholder.
        denied = denied.substring(0, denied.indexOf("{0}"));
        HttpServlet[] servlets = {new UserServlet(), new GroupServlet(), new PermissionServlet()};
        for (HttpServlet servlet : servlets) {
            String name = servlet.getClass().getSimpleName();
            // Without withToken, the post must end with neither a redirect nor a forward.
            ServletCall noToken = new ServletCall(admin, "project", ID, "action", "save", "username", "us_x",
                    "group", "us_x").send(servlet);
            assertNull(name, noToken.redirect);
            assertNull(name, noToken.forward);

            // With a token but as a non-admin, each servlet forwards to the message page with the
            // admin.denied text.
            ServletCall user = new ServletCall(developer, "project", ID, "action", "save", "username", "us_x",
                    "group", "us_x").withToken().send(servlet);
            assertEquals(name, "/message.jsp", user.forward);
            assertTrue(name, ((String) user.attributes.get("message")).startsWith(denied));
        }
        // No refused request created the user or group us_x; getPersonId gives 0 for an unknown
        // name.
        assertEquals(0, Persons.getInstance().getPersonId("us_x"));
        assertTrue(!Group.getInstance().contains("us_x"));
    }
}
