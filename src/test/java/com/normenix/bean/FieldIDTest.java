/*
 * Walks every field id from FieldID.MIN up to, but not including, MAX. Each id except -30 must
 * give a name no other id gives, getId must return that id, and isCustomField must agree for the
 * id and the name. Spot checks: 60 gives "field_60" and -31 gives "audit_1". An unknown name
 * throws a RuntimeException.
 */
package com.normenix.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class FieldIDTest {

    @Test
    public void everyIdHasItsOwnNameAndComesBack() {
        Set names = new HashSet();
        for (int id = FieldID.MIN; id < FieldID.MAX; id++) {
            String name = FieldID.getName(id);
            // -30 has no name. It is skipped before names.add, so a null never enters the
            // uniqueness set.
            if (id == -30) {
                assertNull(name);
                continue;
            }
            // Set.add returns false for a name already seen, so a duplicate fails here, with the
            // name as the message.
            assertTrue(name, names.add(name));
            assertEquals(name, id, FieldID.getId(name));
            assertEquals(name, FieldID.isCustomField(id), FieldID.isCustomField(name));
        }
        assertEquals("field_60", FieldID.getName(60));
        assertEquals("audit_1", FieldID.getName(-31));
        assertEquals(Schema.STATE, FieldID.getName(-3));
        assertFalse(FieldID.isCustomField(Schema.AUDIT_TRAIL));
    }

    @Test(expected = RuntimeException.class)
    public void anUnknownNameIsRefused() {
        FieldID.getId("nosuch");
    }
}
