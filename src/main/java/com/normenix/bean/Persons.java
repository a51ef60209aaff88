/*
 * Keeps an in-memory directory of people in two maps keyed by username, one for active users and
 * one for deactivated users, which PersonsEntity.load fills. One shared instance is handed out by
 * getInstance, which rebuilds it once invalidate has marked it expired. Lookups first try the
 * exact key in the active map, then scan the active usernames ignoring case. Several getters then
 * fall back to the exact key in the deactivated map. add moves an entry between the two maps
 * according to its active flag.
 */
package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.PersonsEntity;
import com.normenix.util.MaskingUtil;
import com.normenix.util.Reloadable;
import com.normenix.util.log.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Persons extends Reloadable {
	/**
	 * Volatile so that other threads see the new maps after a reload swaps them in without
	 * locking; the maps are concurrent, so lookups, adds and removes can run side by side.
	 */
	private volatile Map activeUsers;

	private volatile Map deactivatedUsers;

	private static final Persons INSTANCE = new Persons();

	private Persons() {
		init();
	}

	protected void init() {
		if (activeUsers != null) {
			// a reload fills new maps and then puts them in place: readers never see them half filled
			Persons loaded = new Persons();
			deactivatedUsers = loaded.deactivatedUsers;
			activeUsers = loaded.activeUsers;
			return;
		}
		// On first load, empty concurrent maps must exist before PersonsEntity.load is given this
		// instance to fill.
		activeUsers = new ConcurrentHashMap();
		deactivatedUsers = new ConcurrentHashMap();

		try {
			PersonsEntity.load(this);
		} catch (DBException e) {
			// A database failure is logged, not thrown, which leaves the directory empty or partly
			// filled.
			Log.error(e);
		}
	}

	public static final Persons getInstance() {
		// Double-checked: the unlocked test keeps the common path lock-free, and the second test
		// inside the lock stops two threads that both saw the expiry from reloading twice.
		if (INSTANCE.isExpired()) {
			synchronized (INSTANCE) {
				if (INSTANCE.isExpired())
					INSTANCE.reload();
			}
		}

		return INSTANCE;
	}

	public static void invalidate() {
		// Only flags the instance; the rebuild happens lazily on the next getInstance call.
		INSTANCE.setExpired();
	}

	public void add(int id, String username, String email, String fullname, String euid, String group, boolean active,
			String salt) {

		// Moves or creates the entry first, so an existing object is reused and only the fields
		// set below change.
		PersonBase person = takeOrCreateUser(username, active);
		person.setId(id);
		person.setEmail(email);
		person.setFullname(fullname);
		person.setEuid(euid);
		person.setGroup(group);
		person.setActive(active);
		person.setSalt(salt);
	}

	public void add(PersonBase person) {
		add(person.getId(), person.getUsername(), person.getEmail(), person.getFullname(), person.getEuid(),
				groupOf(person), person.isActive(), person.getSalt());
	}

	public int remove(String username) {
		if (username == null)
			return 0;

		// Removes by exact key only, unlike the case-insensitive lookups, and returns the removed
		// person's id, or 0 when neither map held the name.
		PersonBase person = (PersonBase) activeUsers.remove(username);
		if (person == null)
			person = (PersonBase) deactivatedUsers.remove(username);

		return person != null ? person.getId() : 0;
	}

	public String getSalt(String username) {
		PersonBase person = findUser(username);
		if (person == null)
			person = findDeactivatedUser(username);

		return person != null ? person.getSalt() : null;
	}

	public void updateSalt(String username, String salt) {
		PersonBase person = findUser(username);
		if (person == null)
			person = findDeactivatedUser(username);

		if (person != null)
			person.setSalt(salt);
	}

	public void update(PersonBase person) {
		updateUser(person.getUsername(), person.getEmail(), person.getFullname(), person.getEuid(), groupOf(person));
	}

	/**
	 * Only active users are updated; a deactivated or unknown name is silently ignored.
	 */
	private void updateUser(String username, String email, String fullname, String euid, String group) {
		PersonBase person = findUser(username);
		if (person != null) {
			person.setEmail(email);
			person.setFullname(fullname);
			person.setEuid(euid);
			person.setGroup(group);
		}
	}

	public int getPersonId(String username) {
		PersonBase person = findUser(username);
		if (person == null)
			person = findDeactivatedUser(username);

		return person != null ? person.getId() : 0;
	}

	public Person getPersonWithDeactivated(String username) {
		PersonBase person = findUser(username);
		if (person == null)
			person = findDeactivatedUser(username);

		// An entry with id 0 counts as not found, which matches the 0 that getPersonId returns for
		// a miss.
		if (person == null || person.getId() == 0)
			return null;

		// Returns a new object holding id, email, fullname, group, active flag and salt, so
		// callers change the cached entry only through its setters.
		Person person2 = new Person();
		person2.setId(person.getId());
		person2.setEmail(person.getEmail());
		person2.setFullname(person.getFullname());
		person2.setGroup(person.getGroup());
		person2.setActive(person.isActive());
		person2.setSalt(person.getSalt());
		return person2;
	}

	public boolean contains(String username) {
		return contains(username, false);
	}

	public boolean contains(String username, boolean checkEuid) {
		// The exact key is tried first, then a scan matches usernames ignoring case, so "USER1"
		// finds key "user1". If checkEuid is set, the scan also compares the argument with each
		// active user's euid.
		boolean found = username != null ? activeUsers.containsKey(username) : false;
		if (!found && username != null) {
			for (Iterator iterator = getUsernames().iterator(); iterator.hasNext();) {
				String name = (String) iterator.next();
				if (username.equalsIgnoreCase(name)) {
					found = true;
					break;
				} else if (checkEuid && username.equalsIgnoreCase(((PersonBase) activeUsers.get(name)).getEuid())) {
					found = true;
					break;
				}
			}
		}

		return found;
	}

	public boolean contains(Person person) {
		String username = person.getUsername();
		// The search matches contains(username, true) except that the euid pass runs only after a
		// full name pass fails. On an euid match, the given person's username is rewritten to the
		// matching key.
		boolean found = username != null ? activeUsers.containsKey(username) : false;
		if (!found && username != null) {
			for (Iterator iterator = getUsernames().iterator(); iterator.hasNext();) {
				String name = (String) iterator.next();
				if (username.equalsIgnoreCase(name)) {
					found = true;
					break;
				}
			}

			if (!found) {
				for (Iterator iterator = getUsernames().iterator(); iterator.hasNext();) {
					String name = (String) iterator.next();
					if (username.equalsIgnoreCase(((PersonBase) activeUsers.get(name)).getEuid())) {
						found = true;
						person.setUsername(name);
						break;
					}
				}
			}
		}

		return found;
	}

	public boolean isDeactivatedUser(String username) {
		return findDeactivatedUser(username) != null;
	}

	public boolean isAliasUser(String username) {
		PersonBase person = findUser(username);

		return person != null ? person.isAlias() : false;
	}

	public String getEmail(String username) {
		// Looks only among active users, so a deactivated person yields null.
		PersonBase person = findUser(username);

		return person != null ? person.getEmail() : null;
	}

	public String getFullname(String username) {
		PersonBase person = findUser(username);
		if (person == null)
			person = findDeactivatedUser(username);

		// An unknown name falls back to MaskingUtil.maskEmail of the argument rather than null.
		return person != null ? person.getFullname() : MaskingUtil.maskEmail(username);
	}

	public String getDisplay(String username) {
		PersonBase person = findUser(username);
		if (person == null)
			person = findDeactivatedUser(username);

		return person != null ? person.getDisplay() : MaskingUtil.maskEmail(username);
	}

	public String getDisplayWithUsername(String username) {
		PersonBase person = findUser(username);
		if (person == null)
			person = findDeactivatedUser(username);

		return person != null ? person.getDisplayWithUsername() : MaskingUtil.maskEmail(username);
	}

	public String getUsername(String username) {
		// Returns the stored spelling, e.g. "user1" for an argument "USER1"; deactivated users
		// give null.
		PersonBase person = findUser(username);

		return person != null ? person.getUsername() : null;
	}

	protected String getGroup(String username) {
		PersonBase person = findUser(username);

		return person != null ? person.getGroup() : null;
	}

	private String groupOf(PersonBase person) {
		return person.getGroup();
	}

	public Set getUsernames() {
		// A live view of the active keys, not a copy, so it reflects later adds and removes.
		return activeUsers.keySet();
	}

	public Set getDeactivatedUsernames() {
		return deactivatedUsers.keySet();
	}

	public Map getUserGroups() {
		// Maps each group to its active usernames joined by ", ", in key-set order. For example,
		// user1 and user2 in group g give g -> "user1, user2". Users without a group are left out.
		Map map = new HashMap();
		for (String username : (Set<String>) getUsernames()) {
			String group = getGroup(username);
			if (group != null) {
				Object value = map.get(group);
				if (value == null)
					value = username;
				else
					value = new StringBuffer((String) value).append(',').append(' ').append(username).toString();

				map.put(group, value);
			}
		}

		return map;
	}

	public Map getUsersOfGroup(String group) {
		Map map = new HashMap();
		for (String username : (Set<String>) getUsernames()) {
			String g = getGroup(username);
			// The group match is exact and case-sensitive, and each value is the getDisplay text.
			if (g != null && g.equals(group))
				map.put(username, getDisplay(username));
		}

		return map;
	}

	public Map getUserFullnamesOfGroup(String group) {
		Map map = new HashMap();
		for (String username : (Set<String>) getUsernames()) {
			String g = getGroup(username);
			if (g != null && g.equals(group))
				map.put(username, getFullname(username));
		}

		return map;
	}

	/**
	 * The exact get comes first, then a linear case-insensitive scan over the active keys that
	 * stops at the first match, so its cost grows with the number of users.
	 */
	private PersonBase findUser(String username) {
		PersonBase person = username != null ? (PersonBase) activeUsers.get(username) : null;
		if (person == null && username != null) {
			for (Iterator iterator = getUsernames().iterator(); iterator.hasNext();) {
				String name = (String) iterator.next();
				if (username.equalsIgnoreCase(name)) {
					person = (PersonBase) activeUsers.get(name);
					break;
				}
			}
		}

		return person;
	}

	/**
	 * Exact match only: deactivated names are not searched ignoring case.
	 */
	private PersonBase findDeactivatedUser(String username) {
		return username != null ? (PersonBase) deactivatedUsers.get(username) : null;
	}

	/**
	 * Takes the entry out of the opposite map, or creates it, and puts it under username in the
	 * map chosen by active. Through this path a name ends up in only one map.
	 */
	private PersonBase takeOrCreateUser(String username, boolean active) {
		if (username == null)
			return null;

		PersonBase person = null;
		if (active) {
			person = (PersonBase) deactivatedUsers.remove(username);
			if (person == null) {
				person = new PersonBase(username);
			}
			activeUsers.put(username, person);
		} else {
			person = (PersonBase) activeUsers.remove(username);
			if (person == null) {
				person = new PersonBase(username);
			}
			deactivatedUsers.put(username, person);
		}

		return person;
	}
}
