/*
 * Checks that a MENU_SELECT field made ever mandatory has no default, and that its clone keeps
 * that null default instead of presetting an option.
 */
package com.normenix.util;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FieldTest {

    @Test
    public void aClonedEverMandatoryMenuKeepsItsEmptyDefault() {
        Field menu = new Field("severity", new String[] { "low", "high" });
        menu.setType(Field.MENU_SELECT);
        menu.setEverMandatory(true); // the user must choose: no option is preset
        assertNull(menu.getDefault());
        assertNull(((Field) menu.clone()).getDefault());
    }
}
