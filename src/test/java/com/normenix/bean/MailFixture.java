package com.normenix.bean;

import com.normenix.persistence.ProjectEntity;
import com.normenix.persistence.ProjectFile;
import com.normenix.persistence.TableManager;

/**
 * The test project mailtest of the e-mail tests (src/test/resources/projects: as issuea), made anew
 * in the database of database.properties; its users alice (change), bob (edit) and carol (submit)
 * come from projects/persons.properties (alice@localhost ...) and stay when they are there already.
 */
public final class MailFixture {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private MailFixture() {
    }

    private static Project made;

    /** The project, made once in a JVM (a second make of the same project fails: the project in memory stays saved). */
    public static synchronized Project project(String id) throws Exception {
        // After the first call, any later call skips the set-up below, whatever its id, and only
        // looks the project up in memory.
        if (made != null)
            return Project.getInstance(id);
        new TableManager().createTables(); // logs an error for each table that is there already
        ProjectFile file = new ProjectFile(id);
        // Creating a group or user that is already there throws; the exception is dropped so the
        // project is still made anew.
        try {
            file.createGroup();
            file.createPerson();
        } catch (Exception usersThereAlready) {
        }
        Persons.invalidate();
        // The old project row goes before createProject, and the copy in memory is dropped on both
        // sides of it.
        ProjectEntity.delete(id);
        Project.removeFromMemory(id);
        file.createProject();
        // Without this, getInstance would hand back the instance createProject left rather than
        // one read from the database.
        Project.removeFromMemory(id);
        return made = Project.getInstance(id);
    }

    /** A new issue of carol in the state open, saved. */
    public static Issue submit(Project p, String synopsis, String category, String responsible) throws Exception {
        Issue issue = issue(p, synopsis, category, responsible);
        issue.save();
        return issue;
    }

    /** A new issue of carol in the state open, not saved yet. */
    public static Issue issue(Project p, String synopsis, String category, String responsible) {
        Issue issue = new Issue(p);
        issue.set("synopsis", synopsis);
        issue.set("originator", "carol");
        Trail trail = new Trail(issue);
        trail.set("author", "carol");
        // The state comes from the project, not a fixed name, so the issue starts in whatever the
        // project calls new.
        trail.set("state", p.getNewState());
        trail.set("category", category);
        trail.set("detail", "first text");
        trail.set("responsible", responsible);
        issue.addTrail(trail);
        return issue;
    }
}
