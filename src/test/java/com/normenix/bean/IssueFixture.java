package com.normenix.bean;

import com.normenix.persistence.ProjectEntity;
import com.normenix.persistence.ProjectFile;
import com.normenix.persistence.TableManager;
import com.normenix.util.InfoException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * The test projects issuea and issueb (src/test/resources/projects), made anew in the database of
 * database.properties as TableManager's "project" command makes them: fields, access of alice
 * (change), bob (edit) and carol (submit), assignment by category, workflow open, analyzed, closed.
 */
public final class IssueFixture {
    private IssueFixture() {
    }

    public static Project project(String id) throws Exception {
        TableManager mgr = new TableManager();
        mgr.createTables(); // logs an error for each table that is there already
        // Dropped from memory and from the database, so the project is made from its files with
        // fresh tables.
        Project.removeProject(id); // out of the memory of this class loader
        ProjectEntity.delete(id);
        ProjectFile file = new ProjectFile(id);
        // The groups and persons are shared by all test projects. For the second project they
        // already exist, and the InfoException is ignored.
        try {
            file.createGroup();
            file.createPerson(); // alice, bob, carol of projects/persons.properties
        } catch (InfoException there) {
        }
        file.createProject();
        // Dropped again after creation, so getInstance loads the project as it now stands in the
        // database.
        Project.removeFromMemory(id);
        return Project.getInstance(id);
    }

    /** The first column of each row of a query, joined by ','. */
    public static String query(String sql) throws Exception {
        StringBuilder b = new StringBuilder();
        // Reads the tables directly, past the project classes.
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/normenix", "root", "");
             Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next())
                b.append(b.length() == 0 ? "" : ",").append(rs.getString(1));
        }
        return b.toString();
    }

    public static void update(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/normenix", "root", "");
             Statement st = c.createStatement()) {
            st.executeUpdate(sql);
        }
    }
}
