/*
 * Changes the settings of project ptest7 through the objects the admin servlets use. reload() then
 * invalidates the project and checks that the same instance is loaded again, so every check after
 * it reads what was stored. create() first removes leftovers, then sets menu values for state,
 * category and field_0, adds field_1 under field_0 = linux, and saves. drop() also runs after the
 * class. The tests share the project, so a setting saved by one test is still there for the next.
 */
package com.normenix.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.normenix.persistence.EmailTriggerEntity;
import com.normenix.persistence.HolidayEntity;
import com.normenix.persistence.PersonEntity;
import com.normenix.persistence.TableManager;
import com.normenix.servlet.JspUtil;
import com.normenix.util.DynamicField;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The settings of a project (fields, field order, workflow, routing, e-mail triggers and
 * templates, theme) as the admin servlets change them: each change is seen at once by the
 * project in memory and again after the project is read anew from the database.
 */
public class ProjectSettingsTest {

    /**
     * The project id; dropTables also takes it to drop the project's own tables.
     */
    static final String ID = "ptest7";
    static Project project;

    @BeforeClass
    public static void create() throws Exception {
        // Removes rows and tables left by an earlier run before the project is made again.
        drop();
        project = Project.getInstance(ID);
        FieldSet fields = project.getFieldSet();
        values(fields, "state", "open", "fixed", "closed");
        values(fields, "category", "software", "hardware");
        values(fields, "field_0", "windows", "linux");
        // The value gtk of field_1 at position 0, shown only when field_0 is linux.
        fields.put("field_1", "gtk", 0, "field_0", "linux", null, null);
        project.getFieldBase().setLabel("field_1", "Toolkit");
        project.save();
    }

    @AfterClass
    public static void drop() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/normenix", "root", "");
             Statement st = c.createStatement()) {
            // The template rows of the project are deleted, then its project row, then its tables
            // are dropped.
            st.executeUpdate("DELETE FROM template WHERE project = '" + ID + "'");
            st.executeUpdate("DELETE FROM project WHERE id = '" + ID + "'");
        }
        new TableManager().dropTables(ID);
    }

    static void values(FieldSet fields, String name, String... values) {
        // Each value's position is its index. For example, "software", "hardware" puts software at
        // 0 and hardware at 1.
        for (int i = 0; i < values.length; i++)
            fields.put(name, values[i], i, null, null, null, null);
    }

    /** Reads the project anew from the database, as a reload of the cluster does. */
    static void reload() {
        Project.invalidate(ID);
        // invalidate must reload the same object rather than replace it, so the static field
        // project stays the live instance.
        assertTrue(Project.getInstance(ID) == project);
        assertTrue(project.isLoaded());
    }

    static Set set(String... s) {
        return new HashSet(Arrays.asList(s));
    }

    @Test
    public void fieldSettingsAndMenuValuesAreKept() throws Exception {
        FieldBase base = project.getFieldBase();
        // "Y" makes field_0 mandatory in every case, and the group guest may only read it.
        base.setMandatory("field_0", "Y");
        base.setReadOnlyGroups("field_0", new String[] {"guest"});
        base.save();
        FieldEdit edit = project.getFieldEdit();
        edit.setMandatory("category", "hardware", Arrays.asList("field_1"));
        // Saves the mandatory rules kept under the field category.
        edit.save("category");
        reload();

        // With null, null no values are passed in, so only the unconditional "Y" rule applies.
        assertTrue(JspUtil.isFieldMandatory("field_0", project, null, null));
        assertTrue(project.isFieldReadOnly("field_0", set("guest")));
        assertFalse(project.isFieldReadOnly("field_0", set("developer")));
        // field_1 is mandatory only when category is hardware (the default value is software)
        assertTrue(JspUtil.isFieldEverMandatory("field_1", project));
        assertFalse(JspUtil.isFieldMandatory("field_1", project, null, null));
        assertArrayEquals(new String[] {"windows", "linux"}, project.getField("field_0").getValue());
        assertEquals("field_0", project.getFieldParent("field_1"));
        assertTrue(project.getField("field_1", "field_0", "linux").contains("gtk"));
        assertEquals("Toolkit", project.getFieldBase().getLabel("field_1"));
    }

    @Test
    public void fieldOrderIsSeenAtOnceAndKept() throws Exception {
        FieldOrder order = new FieldOrder(project);
        String[] names = {"category", "synopsis", "state", "field_0"};
        order.setOrder(names);
        // update returns true, and the new order is in the project at once, before any reload.
        assertTrue(project.getFieldOrder().update(order));
        assertArrayEquals(names, project.getFields());
        reload();
        assertArrayEquals(names, project.getFields());
    }

    @Test
    public void workflowTransitionsPerGroup() throws Exception {
        Workflow workflow = new Workflow(project);
        workflow.put("open", 1, new String[] {"open", "fixed"});
        workflow.put("fixed", 1, new String[] {"fixed", "closed"});
        workflow.put("guest", 3, new String[] {"open", "fixed"});
        workflow.put("guest2", 3, new String[] {"open"});
        workflow.put("fixed", 2, "originator");
        workflow.setCloseAllowedOnlyByResponsible(true);
        assertTrue(project.getWorkflow().update(workflow));
        reload();

        Workflow wf = project.getWorkflow();
        // developer has no list of its own and gets the one put for open, {open, fixed}. guest2
        // gets its own list, {open}.
        assertArrayEquals(new String[] {"open", "fixed"}, wf.nextAllowed("open", set("developer")));
        assertArrayEquals(new String[] {"open"}, wf.nextAllowed("open", set("guest2")));
        assertFalse(wf.closeAllowed(set("guest")));
        // autoAssign("fixed") returns "originator", the value put for fixed.
        assertEquals("originator", wf.autoAssign("fixed"));
        assertTrue(wf.isCloseAllowedOnlyByResponsible());
        assertFalse(wf.isCloseAllowedOnlyByOriginalAuthor());
    }

    @Test
    public void routingAssignsAndEscalatesByMenuValue() throws Exception {
        Assignment assignment = new Assignment(project);
        assignment.setFieldName("category");
        assignment.put("software", "alice");
        assertTrue(project.getAssignment().update(assignment));
        Escalation escalation = new Escalation(project);
        escalation.setFieldName("category");
        // The delay is in minutes. 2 * 24 * 60 = 2880 comes back as "2", "days" at level 1, and 90
        // stays "90", "minutes" at level 2, in the order they were put.
        escalation.put("software", 2 * 24 * 60, "bob");
        escalation.put("software", 90, "carol");
        assertTrue(project.getEscalation().update(escalation));
        reload();

        assertEquals("alice", project.getAssignment().get("software"));
        // The category software gives alice from the assignment, not dave.
        assertEquals("alice", Issue.initAssignee(project, "software", null, "dave"));
        assertArrayEquals(new String[] {"2", "days", "bob"}, project.getEscalation().get("software", null, 1));
        assertArrayEquals(new String[] {"90", "minutes", "carol"}, project.getEscalation().get("software", null, 2));

        // the delay counts business days: the holidays come from the database
        Holiday holidays = new Holiday();
        holidays.addHoliday(2031, 1, 1);
        // The holidays are saved to the database and read into a new Holiday, which must then hold
        // exactly 1 Jan 2031.
        HolidayEntity.save(holidays);
        Holiday loaded = new Holiday();
        HolidayEntity.load(loaded);
        assertEquals(Collections.singletonList(new Holiday.Day(2031, 1, 1)),
                Arrays.asList(loaded.getAllHolidays().toArray()));
    }

    @Test
    public void emailTriggersWithTheDefaultOne() throws Exception {
        Person person = PersonEntity.getPerson("ptest7user");
        // The user is made only when the database does not hold it yet; later runs reuse it.
        if (person == null) {
            person = new Person("ptest7user");
            person.setGroup("developer");
            person.setEmail("ptest7user@localhost");
            person.hashPassword("ptest7pass");
            person.save();
        }
        DynamicField projects = new DynamicField();
        projects.add(ID, ID);
        person.setProjectList(projects);
        // Both triggers are deleted first, so each run starts with none and the default trigger is
        // saved anew.
        EmailTrigger.delete(person, ID, "default");
        EmailTrigger.delete(person, ID, "mine");

        new DefaultEmailTrigger(person).save();   // no trigger yet: the default one, on own issues
        EmailTrigger mine = new EmailTrigger(person, ID, "mine");
        mine.setState(new String[] {"fixed"});
        mine.save();
        assertEquals(set("default", "mine"), set(EmailTrigger.load(person, ID)));

        Set developers = set("developer");
        // Element 0 is the user and element 3 the state. ptest7user in state open matches the
        // default trigger. someone in state fixed matches mine. someone in state open matches
        // neither trigger, so the set is empty.
        assertEquals(set("ptest7user@localhost"), EmailTriggerEntity.getEmails(ID, developers,
                new String[] {"ptest7user", null, null, "open", null, null, null}));
        assertEquals(set("ptest7user@localhost"), EmailTriggerEntity.getEmails(ID, developers,
                new String[] {"someone", null, null, "fixed", null, null, null}));
        assertTrue(EmailTriggerEntity.getEmails(ID, developers,
                new String[] {"someone", null, null, "open", null, null, null}).isEmpty());
    }

    @Test
    public void projectEmailTemplatesAndThemeAreSaved() throws Exception {
        project.setEmailAddress("ptest7@localhost");
        project.saveEmailAddress();
        ProjectEmailTemplate mail = new ProjectEmailTemplate(project, "[$project] $id", "State: $state");
        mail.setUsage(0);
        ProjectEmailTemplate ack = new ProjectEmailTemplate(project, "Received $id", "Thank you.");
        ack.setUsage(1);
        ack.setAttachmentFlag(true);
        // Each update returns true, for the mail template and for the acknowledgement template.
        assertTrue(project.updateEmailTemplate(mail));
        assertTrue(project.updateAckTemplate(ack));
        ProjectTheme theme = project.getTheme();
        theme.setLogo("images/ptest7.png");
        theme.setCss("css/ptest7.css");
        theme.save();
        project.setAnnouncement("Down on Sunday.");
        project.saveAnnouncement();
        reload();

        assertEquals("ptest7@localhost", project.getEmailAddress());
        assertEquals("[$project] $id", project.getEmailTemplate().getSubject());
        assertEquals("Thank you.", project.getAckTemplate().getBody());
        assertTrue(project.getAckTemplate().getAttachmentFlag());
        assertEquals("css/ptest7.css", project.getTheme().getCss());
        assertEquals("Down on Sunday.", project.getAnnouncement());
        // null sets the template back to the default, which isDefault then reports.
        assertTrue(project.updateEmailTemplate(null));   // back to the default template
        assertTrue(project.getEmailTemplate().isDefault());
    }
}
