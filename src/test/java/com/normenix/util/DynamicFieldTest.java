/*
 * Runs DynamicField.main, then checks that values and texts come back ordered by text.
 */
package com.normenix.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class DynamicFieldTest {

    @Test
    public void mainRunsAndValuesAreSortedByText() {
        DynamicField.main(new String[0]);
        DynamicField field = new DynamicField("state");
        field.add("3 ", "closed");
        field.add("1", "open");
        field.add("2", "assigned");
        // The value "3 " reads back as "3"; the order follows the texts assigned, closed, open.
        assertArrayEquals(new String[] { "2", "3", "1" }, field.getValue());
        assertArrayEquals(new String[] { "assigned", "closed", "open" }, field.getText());
    }
}
