package com.normenix.persistence;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Makes the system tables of the database that database.properties names, as
 * "TableManager create" does, before the first test; a table that is there
 * already stays as it is (its create script only logs an error).
 */
public class SchemaSetup extends RunListener {

    private static final String[] TABLES = { "person", "usergroup", "project", "access", "assignment",
            "workflow", "field", "fieldset", "crosslink", "mailbox", "template", "reminder", "holiday", "seq" };

    /**
     * Runs once before the first test; a create for a table that exists only logs an error, so
     * data of an earlier run stays.
     */
    public void testRunStarted(Description description) {
        for (int i = 0; i < TABLES.length; i++)
            TableManager.executeByQueryName("create_" + TABLES[i], null, null);
        // The seq row of the person counter, as "create" also makes it.
        TableManager.executeByQueryName("sequence_insert", null, "person");
    }
}
