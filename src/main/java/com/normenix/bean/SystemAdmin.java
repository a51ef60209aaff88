/*
 * Represents the system administrator: it holds a map of project entries and a one-entry cache of
 * the last Person that getPerson returned. getUsers merges the active and deactivated usernames
 * from Persons into a Field of usernames paired with display names. The access-removal methods
 * walk the entries in projects and update each matching project that is in memory and persisted.
 * The static helpers build a logged-in Person for the fixed "admin" username so that its signature
 * and email can be read.
 */
package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.PersonEntity;
import com.normenix.persistence.SystemAdminEntity;
import com.normenix.util.DynamicField;
import com.normenix.util.Field;
import com.normenix.util.StringComparator;
import com.normenix.util.log.Log;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

public class SystemAdmin extends Admin {
    /**
     * addProject stores each key with the label "pkey (nme)", so key "WEB" with name "Website" is
     * stored as "WEB (Website)". getProjectDisplay returns that label, or the key itself when no
     * text is stored for it.
     */
    private DynamicField projects = new DynamicField();

    /**
     * Cache for getPerson. removeAccess and removePerson clear it so that the next lookup rebuilds
     * the person.
     */
    private Person person;

    private static final String EMPTY = "";

    public void load() throws DBException {
        SystemAdminEntity.load(this);
    }

    public Field getProjects() {
        return projects;
    }

    public String getProjectDisplay(String pkey) {
        String nme = projects.getText(pkey);
        return (nme == null) ? pkey : nme;
    }

    public Field getUsers() {
        Persons persons = Persons.getInstance();
        // Active usernames come first, then deactivated ones. Each block is sorted on its own, so
        // the combined list is not sorted as a whole.
        String[] uids = mergeUsernames(persons.getUsernames(), persons.getDeactivatedUsernames());
        String[] nmes = null;

        // When both sets are null, the Field gets null arrays for both its values and its names.
        if (uids != null) {
            nmes = new String[uids.length];
            for (int ii = 0; ii < uids.length; ii++)
                nmes[ii] = persons.getDisplayWithUsername(uids[ii]);
        }

        return new Field(null, uids, nmes);
    }

    /**
     * If the first set is null or empty, the result is the second set sorted, which may be null.
     * Otherwise the sorted second set is appended after the first without removing duplicates. For
     * example, {"b","a"} and {"c"} give ["a","b","c"], while {"x"} and {"a"} give ["x","a"].
     */
    private String[] mergeUsernames(Set usernames1, Set usernames2) {
        String[] uids = toSortedArray(usernames1);
        if (uids == null || uids.length == 0) {
            uids = toSortedArray(usernames2);
        } else {
            String[] uids2 = toSortedArray(usernames2);
            if (uids2 != null && uids2.length > 0) {
                String[] uids3 = new String[uids.length + uids2.length];
                System.arraycopy(uids, 0, uids3, 0, uids.length);
                System.arraycopy(uids2, 0, uids3, uids.length, uids2.length);
                uids = uids3;
            }
        }

        return uids;
    }

    /**
     * Returns null for a null set and a new empty array for an empty set. Otherwise it returns an
     * array copy sorted with StringComparator.
     */
    private String[] toSortedArray(Set set) {
        if (set == null) 
            return null;

        if (set.isEmpty())
            return new String[0];

        String[] arr = (String[]) set.toArray(new String[0]);
        Arrays.sort(arr, new StringComparator());
        return arr;
    }

    public void addProject(String pkey, String nme) {
        String val = new StringBuffer().append(pkey).append(' ').append('(').append(
                nme).append(')').toString();

        projects.add(pkey, val);
    }

    public void removeProject(String pkey) {
        projects.remove(pkey);
    }

    public Person getPerson(String uid) {
        // The cached person is reused only when its username matches uid, and uid must not be null
        // because equals is called on it. An id of 0 from Persons is treated as an unknown user
        // and produces a new Person.
        if (person == null || !uid.equals(person.getUsername())) {
            int id = Persons.getInstance().getPersonId(uid);
            if (id == 0)
                person = new Person(uid);
            else {
                try {
                    person = Person.load(id);
                    // fall back to a new person if nothing was loaded
                    if (person == null)
                        person = new Person(uid);
                } catch (Exception ex) {
                    Log.error(ex);
                    // The error is logged and then rethrown as unchecked, carrying only the
                    // message.
                    throw new RuntimeException(ex.getMessage());
                }
            }
        }

        return person;
    }

    public void addPerson(Person per) {
        Persons.getInstance().add(per);
    }

    public void removeAccess(String username) {
        // Clears the cache so that a later getPerson does not return the person from before the
        // access change.
        person = null;

        Set pkeys = projects.getValueList();
        if (pkeys == null || pkeys.isEmpty())
            return;

        Project project;
        // Projects that are not in memory or not persisted are skipped.
        for (Iterator itr = pkeys.iterator(); itr.hasNext();) {
            project = Project.getFromMemory((String) itr.next());
            if (project != null && project.isPersisted())
                project.getAccess().remove(username);
        }
    }

    public void removeAccessOfGroups(Set groups) {
        Set pkeys = projects.getValueList();
        if (pkeys == null || pkeys.isEmpty())
            return;

        Project project;
        // Only in-memory, persisted projects lose the groups' access, just as in removeAccess.
        for (Iterator itr = pkeys.iterator(); itr.hasNext();) {
            project = Project.getFromMemory((String) itr.next());
            if (project != null && project.isPersisted())
                project.getAccess().removeAccessOfGroups(groups);
        }
    }

    public int removePerson(String uid) {
        person = null;
        // Clears the cache before removing, and returns whatever count Persons.remove reports.
        return Persons.getInstance().remove(uid);
    }

    public static String getSignature() {
        return SystemAdmin.getAdmin().getSignature();
    }

    public static String getEmail() {
        return SystemAdmin.getAdmin().getEmail();
    }

    /**
     * Each call builds a new Person and marks it authenticated before login fills it in. A failed
     * login is only logged, so callers such as getSignature and getEmail may read from a partly
     * filled Person.
     */
    public static Person getAdmin() {
        Person admin = new Person(SystemAdmin.getUsername());
        admin.setAuthenticated(true);

        try {
            PersonEntity.login(admin);
        } catch (Exception ex) {
            Log.error(ex);
        }

        return admin;
    }

    public static String getUsername() {
        return "admin";
    }
    
    public void unlockUser(String username) throws Exception {
        PersonEntity.resetFailedLoginCount(username);
    }

    // xor every character with a key that cycles every five positions
    private static String decrypt(String input) {
        char[] chs = input.toCharArray();
        int len = chs.length;

        int ii = 0;
        do {
            int xorKey;
            switch (ii % 5) {
                case 0:
                    xorKey = 0x36;
                    break;
                case 1:
                    xorKey = 0x05;
                    break;
                case 2:
                    xorKey = 0x75;
                    break;
                case 3:
                    xorKey = 0x31;
                    break;
                default:
                    xorKey = 0x65;
                    break;
            }

            chs[ii] = (char) (chs[ii] ^ xorKey);
            ii++;
        } while (ii < len);

        return new String(chs);
    }
}
