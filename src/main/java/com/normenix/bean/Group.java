/*
 * Keeps one shared, expiring cache of group codes, each mapped to an optional type (guest, group
 * or guest_group), filled through GroupEntity and rebuilt by getInstance once it is marked
 * expired. Lookups read the code map, and callers get codes() as a snapshot array of its keys. The
 * static getGroup methods combine a member's group from Persons with project roles from Access.
 * reload(String[]) and setGroups clear the shared map in place, refill it through addGroup and
 * then call refreshCodes, while save writes through GroupEntity only when no entry returned by
 * Persons is left unmatched.
 */
package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.GroupEntity;
import com.normenix.util.CollectionUtil;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.Reloadable;
import com.normenix.util.StringComparator;
import com.normenix.util.log.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class Group extends Reloadable {
	
	//static groups
	public static String ADMIN = "admin";	
	public static String GUEST = "guest";
	public static String PROJECT_ADMIN = "project_admin";
	
	public static String TYPE_GUEST = "guest";
	public static String TYPE_GROUP = "group";
	public static String TYPE_GUEST_GROUP = "guest_group";
	
	public static char DELIM = ',';
	
	/**
	 * Code to type, where the type is null when none was given; sorted and compared by
	 * StringComparator.
	 */
	private volatile Map groups;
	/**
	 * Array of the map's keys, rebuilt only by refreshCodes; codes() hands out this same array.
	 */
	private volatile String[] codeArray;
	
	private final static Group instance = new Group();
	
	private Group() {
		init();
	}
	
	protected void init() {
		// The constructor's call finds groups null and loads from the store; any later call builds
		// a fresh instance and takes its fields instead.
		if (groups == null) {
			groups = new TreeMap(new StringComparator());
		} else {
			// a reload fills a new map and then puts it in place: readers never see it half filled
			Group loaded = new Group();
			codeArray = loaded.codeArray;
			groups = loaded.groups;
			return;
		}
	
		try {
			GroupEntity.load(this);
		} catch (DBException e) {
			Log.error(e);
		}
		
		// If loading set no codes, for example after a DBException, this still yields a code list
		// holding at least GUEST.
		if (codeArray == null) {
			refreshCodes();
		}
	}
	
	public final static Group getInstance() {
		// Checked again under the lock so that two threads seeing the expiry reload only once.
		if (instance.isExpired()) {
			synchronized (instance) { 
				if (instance.isExpired()) {
					instance.reload();
				}
			}
		}
		
		return instance;
	}
	
	
	public static void invalidate() {
		instance.setExpired();
	}
	
	public boolean contains(String id) {
		return (id != null && groups.containsKey(id));
	}
	
	public boolean containsOne(Set group) {
		return CollectionUtil.containsOne(groups, group);
	}
	
	public static boolean isAdmin(String id) {
		return ADMIN.equalsIgnoreCase(id);
	}
	
	public static boolean isProjectAdmin(String id) {
		return PROJECT_ADMIN.equalsIgnoreCase(id);
	}
	
	public boolean isGuest(String id) {
		// A null id counts as guest, as does any code whose stored type is guest.
		return id == null || GUEST.equalsIgnoreCase(id) || isTypeGuest(id); 
	}
	
	public boolean isGuest(Set ids) {
		// Null or empty sets are not guest; null elements are skipped, so a set holding only null
		// returns true.
		if (ids == null || ids.isEmpty()) {
			return false;
		}
		for (Iterator it = ids.iterator(); it.hasNext();) {
			String id = (String) it.next();
			if (id != null && !isGuest(id)) {
				return false;
			}
		}
		return true;
	}
	
	public boolean isTypeGuest(String id) {
		// Type names match without regard to case, so a stored "Guest" type counts as guest.
		String type = (String) groups.get(id); 
		return (type != null && type.equalsIgnoreCase(TYPE_GUEST));
	}
	
	public boolean isTypeGuest(Set ids) {
		if (ids == null || ids.isEmpty()) {
			return false;
		}
		for (Iterator it = ids.iterator(); it.hasNext();) {
			String id = (String) it.next();
			if (id != null && !isTypeGuest(id)) {
				return false;
			}
		}
		return true;
	}
	
	public boolean isTypeGroup(String id) {
		String type = (String) groups.get(id); 
		return (type != null && type.equalsIgnoreCase(TYPE_GROUP));
	}
	
	public boolean isTypeGroup(Set ids) {
		if (ids == null || ids.isEmpty()) {
			return false;
		}
		for (Iterator it = ids.iterator(); it.hasNext();) {
			String id = (String) it.next();
			if (id != null && !isTypeGroup(id)) {
				return false;
			}
		}
		return true;
	}

	public boolean isTypeGuestGroup(String id) {
		String type = (String) groups.get(id); 
		return (type != null && type.equalsIgnoreCase(TYPE_GUEST_GROUP));
	}

	
	public boolean isTypeGuestGroup(Set ids) {
		if (ids == null || ids.isEmpty()) {
			return false;
		}
		for (Iterator it = ids.iterator(); it.hasNext();) {
			String id = (String) it.next();
			if (id != null && !isTypeGuestGroup(id)) {
				return false;
			}
		}
		return true;
	}
	
	public static Set getGroup(Project p, String memberId) {
		
		// The member's own group, defaulting to GUEST, is used only when the project gives no
		// roles.
		String gId = Persons.getInstance().getGroup(memberId);
		if(gId == null) {
			gId = GUEST;
		}
		
		Set roles = null;
		if(p != null) {
			Access access = p.getAccess();
			if(access != null) {
				roles = access.getRole(memberId);
				if(roles != null) {
					// getting rid of non-existent groups
					for (Iterator it = roles.iterator(); it.hasNext();) {
						String r = (String) it.next();

						boolean valid = instance.contains(r);

						if(!valid) {
							it.remove();
						}
					}
				}
				
				// For a public project with no valid roles, the code from Access (or GUEST)
				// replaces the member's own group; a non-public project keeps the Persons group.
				if((roles == null || roles.isEmpty()) && p.isPublic()) {
					String role = access.getCode(memberId);
					
					if(role == null) {
						role = GUEST;
					}
					gId = role;
				}
			}
		}
			
		if(roles == null) {
			roles = new HashSet();
		}
		
		// The result is never empty: with no roles it holds exactly gId.
		if(roles.isEmpty()) {
			roles.add(gId);
		}
		return roles;
	}
	
		
	public static String getGroup(String memberId) {
		String role = Persons.getInstance().getGroup(memberId);
		if (role == null) {
			role = GUEST;
		}
		
		return role;
	}
	
	public String[] codes(Project project) {
		Set codeSet = codeSet(project);
		return (String[])codeSet.toArray(new String[0]);
	}
	
	protected Set codeSet(Project project) {
		// The comparator-ordered set removes duplicates when members share groups.
		Set codeSet = new TreeSet(new StringComparator());
		
		Access access = project.getAccess();
		
		if (access != null) {
			
			Set memberIds = access.getAllUsernames();
			
			for (Iterator it = memberIds.iterator(); it.hasNext();) {
				String id = (String) it.next();
				Set gIds = getGroup(project, id);
				codeSet.addAll(gIds);
			}
			
			Set gIds = access.getStandaloneGroups();
			for (Iterator it = gIds.iterator(); it.hasNext();) {
				String id = (String) it.next();
				// Standalone groups count only when they exist in the cache.
				if (groups.containsKey(id)) {
					codeSet.add(id);
				}
			}
		}
		
		// GUEST is always listed, even when the project has no Access.
		codeSet.add(GUEST);
		
		return codeSet;
	}
	
	public String[] codes() {
		return codeArray;
	}

	/**
	 * get all group with group type
	 */
	public Set getAllGroupsWithType() {
		Set set = new TreeSet(new StringComparator());
		for(int i=0;i<codeArray.length;i++) {
			String code = codeArray[i];
			String type = (String)groups.get(code);
			if(type != null) {
				// A typed code becomes "code, type", e.g. "visitors" with type guest gives
				// "visitors, guest"; untyped codes stay bare.
				code = new StringBuffer(code).append(DELIM).append(' ').append(type).toString();
			}
			set.add(code);
		}
		set.add(ADMIN);

		return set;
	}

	public Map getAllGroups() {
		// With ADMIN already a key the live map is returned; otherwise a HashMap copy adds ADMIN
		// with a null type and loses the sorted order.
		if (groups.containsKey(ADMIN)) {
			return groups;
		} else {
			Map copy = new HashMap(groups);
			copy.put(ADMIN, null);
			return copy;
		}
	}

	public void reload(String[] input) {
		clearGroups();
		if (input != null) {
			for (int i=0; i<input.length; i++) {
				addGroupFromLine(input[i]);
			}
		}
		refreshCodes();
	}

	public void setGroups(Map m) {
		clearGroups();
		if (m != null) {
			for(Iterator it = m.keySet().iterator(); it.hasNext();) {
				String code = (String)it.next();
				String type = (String)m.get(code);
				addGroup(code, type);
			}
		}
		refreshCodes();
	}

	public void save() throws InfoException, DBException	{
		Map usernameToOldGroups = Persons.getInstance().getUserGroups();
		// Entries whose key is a known group code are dropped; any left make the save fail.
		usernameToOldGroups.keySet().removeAll(groups.keySet());
		if (!usernameToOldGroups.isEmpty()) {
			StringBuffer sb = null;
			for (Iterator keyIt = usernameToOldGroups.keySet().iterator(); keyIt.hasNext(); ) {
				String user = (String) keyIt.next();
				if (sb == null) {
					sb = new StringBuffer(MessageCode.get("group.in.use"));
				} else {
					sb.append("; ");
				}
				// Each leftover is written as "key: value", joined by "; " after the group.in.use
				// message.
				sb.append(user).append(':').append(' ').append(usernameToOldGroups.get(user));
			}
			throw new InfoException(sb.toString());
		} else {
			GroupEntity.save(this);
		}
	}

	private void clearGroups() {
		this.groups.clear();
	}

	private void addGroupFromLine(String line) {
		if (line == null || (line = line.trim()).length() == 0)
			return;	// an empty name makes no group
		String type = null;
		// The last comma splits off a type only if the part after it is one of the three type
		// names, so "staff, group" gives code "staff" with type group, while "a,b" and "x," stay
		// whole as codes with no type.
		int delimIndex = line.lastIndexOf(DELIM);
		if (delimIndex != -1) {
			if ((delimIndex+1) < line.length()) {	//there's something after DELIM
				String t = line.substring(delimIndex+1).trim();
				if (t.equalsIgnoreCase(TYPE_GUEST) || t.equalsIgnoreCase(TYPE_GROUP) || t.equalsIgnoreCase(TYPE_GUEST_GROUP)) {
					type = t;
					line = line.substring(0, delimIndex).trim();
				}
			}
		}
		addGroup(line, type);
	}
	
	private void addGroup(String code, String type) {
		// These constants are reassigned to the spelling read, so "Guest" makes GUEST "Guest" for
		// every later lookup in the program.
		if (code.equalsIgnoreCase(ADMIN)) {
			// the admin group is not kept in the group map
			ADMIN = code;
		} else {
			if (code.equalsIgnoreCase(GUEST)) {
				GUEST = code;
			} else if (code.equalsIgnoreCase(PROJECT_ADMIN)) {
				PROJECT_ADMIN = code;
			}
			
			groups.put(code, type);
		}
	}

	private void refreshCodes() {
		
		//make sure guest group is included
		if (!groups.containsKey(GUEST)) {
			// Guarantees the guest code exists with a null type before the snapshot is taken.
			groups.put(GUEST, null);
		}
		codeArray = (String[])groups.keySet().toArray(new String[0]);
	}
	
	public static void main(String[] args) {
		// Prints the cached codes, their count and the group resolved for three member ids.
		String[] codes = Group.getInstance().codes();
		for (int i = 0; i < codes.length; i++) {
			System.out.println(codes[i]);
		}
		System.out.println("Number of groups: " + codes.length);
		System.out.println("Group of admin: " + getGroup("admin"));
		System.out.println("Group of guest: " + getGroup("guest"));
		System.out.println("Group of test: " + getGroup("test"));
	}
	
	
	// XORs each char with a key that cycles over five values
	private static String decryptString(String string) {
		char[] chars = string.toCharArray();
		boolean skipMe = true;
		final int len = chars.length;
		for (int i = 0; skipMe || i < len; i++, skipMe = false) {
			int key;
			switch (i % 5) {
				case 0:
					key = 29;
					break;
				case 1:
					key = 126;
					break;
				case 2:
					key = 86;
					break;
				case 3:
					key = 71;
					break;
				default:
					key = 63;
					break;
			}
			chars[i] ^= key;
		}
		return new String(chars);
	}
}
