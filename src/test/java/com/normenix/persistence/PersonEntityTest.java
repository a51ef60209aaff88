/*
 * Tests users in the person table: saving, loading by id and by name, updating, a taken name
 * refused, deleting, and login by password and active status. saved() deletes a user of that name
 * left by an earlier run before saving a new one with fixed values, so each test starts from one
 * known row; refused() passes only when login throws InfoException.
 */
package com.normenix.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.normenix.bean.Person;
import com.normenix.util.InfoException;

import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/** Users in table person of the database of database.properties. */
public class PersonEntityTest {

    @BeforeClass
    public static void tables() {
        // each only logs an error when the table or the row is there already
        TableManager.executeByQueryName("create_person", null, null);
        TableManager.executeByQueryName("create_project", null, null);
        TableManager.executeByQueryName("create_access", null, null);
        TableManager.executeByQueryName("create_seq", null, null);
        TableManager.executeByQueryName("sequence_insert", null, "person");
    }

    static Person saved(String username) throws Exception {
        if (PersonEntity.getPerson(username) != null)
            PersonEntity.delete(username);
        Person p = new Person(username);
        // login later succeeds with this same string and fails with another.
        p.setPassword("hash1");
        p.setSalt("salt1");
        p.setGroup("user");
        p.setFullname("Ann Smith");
        p.setEmail(username + "@example.com");
        // The save gives p its id, as the positive getId() in the first test shows.
        PersonEntity.save(p);
        return p;
    }

    static void refused(Person p) throws Exception {
        try {
            PersonEntity.login(p);
            fail();
        } catch (InfoException expected) {
        }
    }

    @Test
    public void saveLoadUpdateAndDelete() throws Exception {
        Person p = saved("pe_ann");
        assertTrue(p.getId() > 0);
        Person loaded = PersonEntity.load(p.getId());
        assertEquals("pe_ann", loaded.getUsername());
        assertEquals("salt1", loaded.getSalt());
        assertEquals("pe_ann@example.com", loaded.getEmail());
        // A new user is active without setActive being called.
        assertTrue(loaded.isActive());

        // A name with a quote is saved and read back unchanged.
        p.setFullname("Ann O'Brien");
        PersonEntity.save(p);
        assertEquals("Ann O'Brien", PersonEntity.getPerson("pe_ann").getFullname());
        try {
            // A new Person with a name already taken is refused with InfoException.
            PersonEntity.save(new Person("pe_ann"));
            fail("a second user pe_ann");
        } catch (InfoException expected) {
        }

        PersonEntity.delete("pe_ann");
        assertNull(PersonEntity.getPerson("pe_ann"));
        try {
            // Loading a deleted id throws InfoException, where getPerson by name gave null.
            PersonEntity.load(p.getId());
            fail();
        } catch (InfoException expected) {
        }
    }

    @Test
    public void loginChecksThePasswordAndTheStatus() throws Exception {
        Person p = saved("pe_bob");
        Person login = new Person("pe_bob");
        login.setPassword("wrong");
        refused(login);

        login.setPassword("hash1");
        // A login that succeeds fills the Person it was given: authenticated, with the stored id
        // and full name.
        PersonEntity.login(login);
        assertTrue(login.isAuthenticated());
        assertEquals(p.getId(), login.getId());
        assertEquals("Ann Smith", login.getFullname());

        p.setPassword("hash2");
        // After updatePassword the login works with hash2.
        PersonEntity.updatePassword(p);
        Person again = new Person("pe_bob");
        again.setPassword("hash2");
        PersonEntity.login(again);
        // 20000 × 86 400 000 ms is a whole number of days, so it has no fraction of a second and
        // the getTime equality after the round trip does not depend on how many fractional digits
        // the column keeps.
        p.setTimestamp(new Date(86400000L * 20000));
        PersonEntity.updateTimestamp(p);
        assertEquals(p.getTimestamp().getTime(), PersonEntity.load(p.getId()).getTimestamp().getTime());

        p.setActive(false);
        PersonEntity.updateStatus(p);
        assertFalse(PersonEntity.getPerson("pe_bob").isActive());
        // An inactive user is refused even with the right password.
        refused(again);
        Person unknown = new Person("pe_nobody");
        unknown.setPassword("hash1");
        // A name with no user is refused the same way.
        refused(unknown);
        // delete also takes the Person itself, beside the username used above.
        PersonEntity.delete(p);
    }
}
