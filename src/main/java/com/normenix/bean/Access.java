/*
 * Holds one project's access settings in memory and answers who may do what. It keeps an access
 * code per username, an access code per standalone group, and per-user role maps from group name
 * to role value. A user's code comes from a direct entry first, then from their group (guest when
 * none), then from the project's public "submit" fallback. The getUsers family scans user codes,
 * adds members of matching standalone groups, narrows the result with base-role, group and
 * alias-responsible filters, and returns it sorted. put, setRole and the remove methods change
 * memory only, while selfAdd and selfRemove write through to AccessEntity at once.
 */
package com.normenix.bean;

import com.normenix.mail.EmailAddress;
import com.normenix.persistence.AccessEntity;
import com.normenix.persistence.DBException;
import com.normenix.util.CollectionUtil;
import com.normenix.util.DynamicField;
import com.normenix.util.Field;
import com.normenix.util.SortedField;
import com.normenix.util.StringUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Access {

	public static final String CODE_VIEW = "view" ;
	public static final String CODE_EDIT = "edit" ;
	public static final String CODE_SUBMIT = "submit" ;
	public static final String CODE_EDIT_OWN = "edit_own" ;
	public static final String CODE_EDIT_ASSIGNED = "edit_assigned" ;
	public static final String CODE_EDIT_BOTH = "edit_both" ;
	public static final String CODE_CHANGE = "change" ;

	private Project project;

	/**
	 * Username to access code for users listed directly on the project; getAllUsernames exposes
	 * this key set as a live view backed by the map.
	 */
	private Map userCodes ;
	/**
	 * Username to a map of group name to role value. It is created lazily by setRole or clone, so
	 * every reader checks it for null. A null role value marks that group as part of the user's
	 * base role (see getBaseRole).
	 */
	private Map roleMaps ;
	/**
	 * Standalone group name to access code; getCode reads it when a user has no direct entry.
	 */
	private Map groupCodes ;

	public Access(Project project) {
		this.project = project ;
		// roleMaps is left null here and is only allocated when roles are first set or copied.
		userCodes = new HashMap() ;
		groupCodes = new HashMap() ;
	}
	
	/**
	 * Replaces this object's codes and roles with those of acc. Each user's inner role map is
	 * copied into a new HashMap, so later setRole calls on either object do not change the other's
	 * inner maps.
	 */
	public void clone(Access acc) {
		// clear() empties only the user and group codes; role maps are reset separately below.
		clear() ;
		
		userCodes.putAll(acc.userCodes) ;
		groupCodes.putAll(acc.groupCodes) ;
		
		if (acc.roleMaps != null) {
			if (roleMaps == null)
				roleMaps = new HashMap(acc.roleMaps.size()) ;
			else
				roleMaps.clear() ;
		
			String username ;
			for (Iterator it = acc.roleMaps.keySet().iterator() ; it.hasNext() ; ) {
				username = (String) it.next() ;
				Map roles = (Map) acc.roleMaps.get(username) ;
				// A user whose role map is null is skipped, so that user gets no role entry here.
				if (roles == null)
					continue ;

				Map roleMap = (Map) roleMaps.get(username) ;

				if (roleMap == null) {
					roleMap = new HashMap() ;
					roleMaps.put(username, roleMap) ;
				}
				
				roleMap.putAll(roles) ;
			}
		} else if (roleMaps != null) {
			roleMaps.clear() ;
		}
	}

	public void load() throws DBException {
		// Both code maps and role maps are emptied first, so AccessEntity.load fills a blank
		// object instead of merging into stale entries.
		clear() ;
		clearRoles() ;
		AccessEntity.load(this) ;
	}

	public void save() throws DBException {
		// Role maps of usernames that no longer have a user code are dropped before persisting, so
		// roles never outlive a removed user; it.remove keeps the key-set iteration valid.
		if (roleMaps != null && !roleMaps.isEmpty()) {
			for (Iterator it = roleMaps.keySet().iterator() ; it.hasNext() ; ) {
				String username = (String) it.next() ;
				if (!userCodes.containsKey(username))
					it.remove() ;
			}
		}
	
		AccessEntity.save(this) ;
	}

	public synchronized void selfAdd(String username, String code) throws DBException {
		// The entry is written through AccessEntity first; if that throws DBException, the
		// in-memory map is left unchanged.
		AccessEntity.save(this, username, code) ;
		userCodes.put(username, code) ;
	}

	public synchronized void selfRemove(String username) throws DBException {
		// The row is deleted first, then the code and any role map are removed from memory, so a
		// failed delete leaves memory as it was.
		AccessEntity.delete(this, username) ;
		userCodes.remove(username) ;
		
		if (roleMaps != null)
			roleMaps.remove(username) ;
	}

	public Project getProject() {
		return project ;
	}

	public Set getAllUsernames() {
		return userCodes.keySet() ;
	}

	public Set getStandaloneGroups() {
		return groupCodes.keySet() ;
	}

	public String getCodeOfUser(String username) {
		return (String) userCodes.get(username) ;
	}

	/**
	 * Example: "bob" with no direct code and group "staff" gets groupCodes.get("staff"), and a
	 * user with no group gets the GUEST group's code. The result is null when neither map has an
	 * entry; public access is not applied here.
	 */
	public String getCode(String username) {
		String code = (String) userCodes.get(username) ;

		if (code == null) {
			String group = Group.getGroup(username) ;
			if (group == null)
				group = Group.GUEST ;
			code = getAccessCodeOfGroup(group) ;
		}

		return code ;
	}

	public String getAccessCodeOfGroup(String group) {
		return (String) groupCodes.get(group) ;
	}

	public Set getRole(String username) {
		Map map = getRoleMap(username) ;
		// Returns the user's role group names as a live key view, or null when the user has no
		// roles.
		return (map == null) ? null : map.keySet() ;
	}

	public Map getRoleMap(String username) {
		return (roleMaps != null) ? (Map) roleMaps.get(username) : null ;
	}

	/**
	 * For each group, removes its standalone code and strips it from every user's role map. Users
	 * whose role map becomes empty are dropped through it2.remove, so getUsersWithDefaultRole
	 * lists them again.
	 */
	public void removeAccessOfGroups(Set groups) {
		if (groups == null)
			return ;

		Map roles ;
		for (Iterator it = groups.iterator() ; it.hasNext() ; ) {
		
			String group = (String) it.next() ;
		
			if (groupCodes != null)
				groupCodes.remove(group) ;

			if (group != null && roleMaps != null) {
				for (Iterator it2 = roleMaps.keySet().iterator() ; it2.hasNext() ; ) {
					String username = (String) it2.next() ;
					roles = (Map) roleMaps.get(username) ;
					roles.remove(group) ;
					
					if (roles.isEmpty())
						it2.remove() ;
				}
			}
		}
	}

	public int getPersonId(String username) {
		return Persons.getInstance().getPersonId(username) ;
	}

	public boolean isAliasUser(String username) {
		return Persons.getInstance().isAliasUser(username) ;
	}

	public Set getEmailsOfAliasUser(String alias) {
		Persons persons = Persons.getInstance() ;
		// Collects the emails of directly listed users whose own group equals the alias's group or
		// whose role map names that group. Addresses that are themselves aliases are skipped, and
		// the set drops duplicates.
		String aliasGroup = persons.getGroup(alias) ;
		
		boolean contains ;
		String group ;
		Set emails = new HashSet() ;
		
		for (Iterator it = getAllUsernames().iterator() ; it.hasNext() ; ) {
			String username = (String) it.next() ;
			group = persons.getGroup(username) ;
			
			contains = ((group != null) && (group.equals(aliasGroup))) ;
			
			if (!contains) {
				Set roles = getRole(username) ;
				contains = ((roles != null) && (roles.contains(aliasGroup))) ;
			}
			
			if (contains) {
				String email = persons.getEmail(username) ;
			 	if ((email != null) && (!EmailAddress.isAlias(email)))
					emails.add(email) ;
			}
		}
		
		return emails ;
	}

	public String getEmail(String username) {
		return Persons.getInstance().getEmail(username) ;
	}

	public String getFullname(String username) {
		return Persons.getInstance().getFullname(username) ;
	}

	public boolean hasAccess(String accessCode, String username) {
		String code = getCode(username) ;

		if (code == null)
			code = getPublicAccess(username) ;

		// Only an exact match passes: a user holding "edit" fails a check for "view".
		return (code == null) ? false : (code.equals(accessCode)) ;
	}

	public boolean hasAccess(String[] accessCodes, String username) {
		String code = getCode(username) ;

		if (code == null)
			code = getPublicAccess(username) ;

		return (code == null) ? false : (containsString(accessCodes, code)) ;
	}

	public boolean hasAccess(String username) {
		// True when the user has a direct code, their group has a standalone code, or the public
		// fallback applies; the code value itself is not inspected.
		boolean has = userCodes.containsKey(username) ;
		if (!has)
			has = groupCodes.containsKey(Group.getGroup(username)) ;
		return (has) ? true : getPublicAccess(username) != null ;
	}

	protected String getPublicAccess(String username) {
		// On a public project any known person gets "submit", even with no entry in either map.
		if (project.isPublic() && Persons.getInstance().contains(username))
			return "submit" ;
		return null ;
	}

	private boolean matchesGroupAccess(Set groups, String username) {
		// With no group-type restriction (a null set, or one isGroupSet rejects) every user
		// matches. Otherwise the user's own group, or any of their project role groups, must be in
		// the set.
		if (isGroupSet(groups)) {
			return groups.contains(Group.getGroup(username)) ||
					CollectionUtil.containsOne(groups, Group.getGroup(project, username)) ;
		}

		return true ;
	}


	/** @return boolean : true if the set is of type group or guest group */
	private boolean isGroupSet(Set groups) {
		Group grp = Group.getInstance() ;
		return (groups != null) && (grp.isTypeGroup(groups) || grp.isTypeGuestGroup(groups)) ;
	}

	private boolean matchesUsername(Set groups, String username) {
		// For a standalone group, the group name itself is looked up in the restriction set.
		return isGroupSet(groups) ? groups.contains(username) : true ;
	}

	public Field getUsers(String accessCode, boolean applyActive) {
		return getUsers(accessCode, null, null, null, null, applyActive) ;
	}

	public Field getUsers(String accessCode, Set allGroups, boolean applyActive) {
		return getUsers(accessCode, allGroups, null, null, null, applyActive) ;
	}

	public Field getUsers(String accessCode, Set allGroups, String aliasResp, boolean applyActive) {
		return getUsers(accessCode, allGroups, null, null, aliasResp, applyActive) ;
	}

	public Field getUsers(String accessCode, Set allGroups, String[] groups, String aliasResp, boolean applyActive) {
		return getUsers(accessCode, allGroups, null, groups, aliasResp, applyActive) ;
	}

	public Field getUsers(String accessCode, Set allGroups, String aliasResp, String[] groups, String fixedLoginGrp, boolean applyActive) {
		// A null accessCode accepts any code. Standalone groups are merged only when isSetOrNull
		// holds. The three filters then remove entries from sortedUsers in place, in the order
		// base role, groups, alias responsible; keys are usernames and values display names.
		Persons persons = Persons.getInstance() ;
		DynamicField usernames = new DynamicField() ;

		String code ;
		Map sortedUsers = new HashMap() ;

		for (Iterator it = getAllUsernames().iterator() ; it.hasNext() ; ) {
			String username = (String) it.next() ;
			if (applyActive && persons.isDeactivatedUser(username))
				continue ;
			// getCode falls back to the user's group code, but public access is not considered in
			// this scan.
			code = getCode(username) ;
			if ((accessCode == null ||
					((code != null) && (code.equals(accessCode)))) &&
					matchesGroupAccess(allGroups, username)) {
				sortedUsers.put(username, persons.getDisplay(username)) ;
			}
		}

		if (isSetOrNull(accessCode, allGroups)) {
			for (Iterator it = getStandaloneGroups().iterator() ; it.hasNext() ; ) {
				String groupname = (String) it.next() ;
				code = getAccessCodeOfGroup(groupname) ;
				if ((accessCode == null ||
						((code != null) && (code.equals(accessCode)))) &&
						matchesUsername(allGroups, groupname)) {
					// putAll replaces the value of any username already present.
					sortedUsers.putAll(persons.getUsersOfGroup(groupname)) ;
				}
			}
		}
		
		filterByBaseRole(sortedUsers, allGroups, fixedLoginGrp) ;
		filterByGroups(sortedUsers, groups) ;
		filterByAliasResponsible(sortedUsers, aliasResp) ;
		
		usernames.set(sortedUsers) ;

		return new SortedField(usernames) ;
	}

	public Field getUsers(String[] accessCodes, boolean applyActive) {
		return getUsers(accessCodes, (Set) null, null, null, applyActive) ;
	}

	public Field getUsers(String[] accessCodes, Set allGroups, boolean applyActive) {
		return getUsers(accessCodes, allGroups, null, null, applyActive) ;
	}

	public Field getUsers(String[] accessCodes, Set allGroups, String aliasResp, boolean applyActive) {
		return getUsers(accessCodes, allGroups, null, aliasResp, applyActive) ;
	}

	public Field getUsers(String[] accessCodes, Set allGroups, String aliasResp, String fixedLoginGrp, boolean applyActive) {
		// Unlike the single-code variant, standalone groups are merged only when a restriction set
		// is passed (hasSet ignores accessCodes), and no group-array filter runs.
		Persons persons = Persons.getInstance() ;
		DynamicField usernames = new DynamicField() ;

		Map sortedUsers = new HashMap() ;

		for (Iterator it = getAllUsernames().iterator() ; it.hasNext() ; ) {
			String username = (String) it.next() ;
			
			if (applyActive && persons.isDeactivatedUser(username))
				continue ;

			if (containsString(accessCodes, getCode(username)) &&
					matchesGroupAccess(allGroups, username)) {
				sortedUsers.put(username, persons.getDisplay(username)) ;
			}
		}

		if (hasSet(accessCodes, allGroups)) {
			for (Iterator it = getStandaloneGroups().iterator() ; it.hasNext() ; ) {
				String groupname = (String) it.next() ;
				if (containsString(accessCodes, getAccessCodeOfGroup(groupname)) &&
						matchesUsername(allGroups, groupname)) {
					sortedUsers.putAll(persons.getUsersOfGroup(groupname)) ;
				}
			}
		}
		
		filterByBaseRole(sortedUsers, allGroups, fixedLoginGrp) ;
		filterByAliasResponsible(sortedUsers, aliasResp) ;
		
		usernames.set(sortedUsers) ;

		return new SortedField(usernames) ;
	}

	// Users filtered by access codes, the groups of the workflow action and the given groups
	public Field getUsers(String[] accessCodes, String actionId, Set allGroups, boolean applyActive) {
		return getUsers(accessCodes, actionId, allGroups, null, null, applyActive) ;
	}

	public Field getUsers(String[] accessCodes, String actionId, Set allGroups, String aliasResp, boolean applyActive) {
		return getUsers(accessCodes, actionId, allGroups, null, aliasResp, applyActive) ;
	}

	public Field getUsers(String[] accessCodes, String actionId, Set allGroups, String aliasResp, String fixedLoginGrp, boolean applyActive) {
		String[] accessCodesGroups ;

		Workflow workflow = project.getWorkflow() ;
		
		// Without a workflow, or when the action lists no groups (null or empty), this falls back
		// to the plain access-code variant.
		if (workflow == null)
			return getUsers(accessCodes, allGroups, aliasResp, null, applyActive) ;

		accessCodesGroups = (String[]) workflow.get(actionId, 4) ;

		if (accessCodesGroups == null)
			return getUsers(accessCodes, allGroups, aliasResp, fixedLoginGrp, applyActive) ;

		if (accessCodesGroups.length == 0) {
			return getUsers(accessCodes, allGroups, aliasResp, fixedLoginGrp, applyActive) ;
		} else {
			Persons persons = Persons.getInstance() ;
			DynamicField usernames = new DynamicField() ;
			String username ;
			String code ;
			boolean contains ;
			Map sortedUsers = new HashMap() ;

			for (Iterator it = getAllUsernames().iterator() ; it.hasNext() ; ) {
				username = (String) it.next() ;
				
				if (applyActive && persons.isDeactivatedUser(username))
					continue ;

				code = getCode(username) ;

				// users whose groups are all listed for the action are left out
				contains = containsString(accessCodes, code) ;
				if (contains)
					contains = !allInList(accessCodesGroups, Group.getGroup(project, username)) ;
				if (contains)
					contains = matchesGroupAccess(allGroups, username) ;

				if (contains)
					sortedUsers.put(username, persons.getDisplay(username)) ;
			}

			// In this branch standalone groups are merged whether or not allGroups is given,
			// except those named for the action.
			for (Iterator it = getStandaloneGroups().iterator() ; it.hasNext() ; ) {
				String groupName = (String) it.next() ;
				code = getAccessCodeOfGroup(groupName) ;
				contains = !containsString(accessCodesGroups, groupName) ;

				if (contains)
					contains = containsString(accessCodes, code) ;
				if (contains)
					contains = matchesUsername(allGroups, groupName) ;

				if (contains)
					sortedUsers.putAll(persons.getUsersOfGroup(groupName)) ;
			}
		
			filterByBaseRole(sortedUsers, allGroups, fixedLoginGrp) ;
			filterByAliasResponsible(sortedUsers, aliasResp) ;
			
			usernames.set(sortedUsers) ;

			return new SortedField(usernames) ;
		}
	}

	/** filter Map by the base role of the given user */
	private Map filterByBaseRole(Map users, Set allGroups, String fixedLoginGrp) {
		// Runs only when both a restriction set and a login group are given. fixedLoginGrp is
		// passed to getBaseRole as if it were a username.
		if ((allGroups != null) && (fixedLoginGrp != null)) {
			Set baseRole = getBaseRole(fixedLoginGrp) ;

			boolean origIsGroup = isGroupSet(baseRole) ;
			boolean isGroup = isGroupSet(allGroups) ;

			// When allGroups is a group set but the base role is not, nothing is filtered.
			if (origIsGroup || !isGroup) {
				Iterator i = users.keySet().iterator() ;
				while (i.hasNext()) {
					String username = (String) i.next() ;
					boolean matches = matchesGroupAccess(baseRole, username) ;
					boolean notTypeGroup = !isGroupSet(Group.getGroup(project, username)) ;
					
					// A user is kept in three cases. First, both sets are group sets and the user
					// matches the base role. Second, neither is a group set and the user's project
					// groups are not one either. Third, only the base role is a group set and the
					// user either matches it or is not group-typed.
					if (!((origIsGroup && isGroup && matches) ||
							(!origIsGroup && !isGroup && notTypeGroup) ||
							(origIsGroup && !isGroup && (matches || notTypeGroup)))) {
						i.remove() ;
					}
				}
			}
		}
		return users ;
	}
	
	/** filter Map by groups */
	private Map filterByGroups(Map users, String[] groups) {
		// A null or empty array leaves the map untouched. Otherwise a user is kept when their main
		// group, or any of their project role groups, equals an array entry.
		if (groups != null && groups.length != 0) {
			Iterator i = users.keySet().iterator() ;
			while (i.hasNext()) {
				String username = (String) i.next() ;
				String group = Group.getGroup(username) ;
				boolean contains = false ;
				for (int j = 0 ; j < groups.length ; j++) {
					contains = group.equals(groups[j]) ;
					if (contains) {
						break ;
					}
				}
				if (!contains) {
					Set roleGroups = Group.getGroup(project, username) ;
					for (int j = 0 ; j < groups.length ; j++) {
						contains = roleGroups.contains(groups[j]) ;
						if (contains) {
							break ;
						}
					}
					if (!contains) {
						i.remove() ;
					}
				}
			}
		}
		return users ;
	}
	
	/**
	 * if showOnlyAliasResponsibles is set, keep only alias users and the given user
	 **/
	private Map filterByAliasResponsible(Map users, String aliasResp) {
		// Applies only when the project enables showOnlyAliasResponsibles; aliasResp itself is
		// always kept.
		if (aliasResp != null && project.getShowOnlyAliasResponsibles()) {
			Iterator i = users.keySet().iterator() ;
			while (i.hasNext()) {
				String username = (String) i.next() ;
				if (!aliasResp.equals(username) && !isAliasUser(username)) {
					i.remove() ;
				}
			}
		}
		return users ;
	}
	
	public String getBaseRoleList(String username) {
		return StringUtil.makeString(getBaseRole(username), ',') ;
	}

	public Set getBaseRole(String username) {
		// The base role is the set of role-map keys whose value is null; for example {dev=null,
		// qa="lead"} gives {dev}. With no such key the user's group, or GUEST, is used, so the
		// result is never empty.
		Set baseRole = null ;
		Map roleMap = getRoleMap(username) ;

		if ((roleMap != null) && (!roleMap.isEmpty())) {
			Iterator iter = roleMap.keySet().iterator() ;
			while (iter.hasNext()) {
				Object key = iter.next() ;
				if ((key != null) && (roleMap.get(key) == null)) {
					if (baseRole == null)
						baseRole = new HashSet(1, 1) ;
					baseRole.add(key) ;
				}
			}
		}
		
		if (baseRole == null)
			baseRole = new HashSet(1) ;
		
		if (baseRole.isEmpty()) {
			String group = Group.getGroup(username) ;
			if (group == null)
				group = Group.GUEST ;
			baseRole.add(group) ;
		}

		return baseRole ;
	}

	/** @return Field of full names (usernames as keys) of the responsibles */
	public Field getResponsiblesFullname(Set users, String aliasResp) {
		// The five responsible codes exclude "view" and "submit", and deactivated users are always
		// skipped.
		return getFullnames(new String[] { "edit", "edit_own", "edit_assigned",
											"edit_both", "change" }, users, aliasResp, null, true) ;
	}

	/** @return Field of users filtered by *Responsible* Roles (access codes) and workflow action */
	public Field getResponsibles(String workFlowAction, Set users, String aliasResp, String fixedLoginGrp) {
		return getUsers(new String[] { "edit", "edit_own", "edit_assigned",
											"edit_both", "change" }, workFlowAction, users, aliasResp, fixedLoginGrp, true) ;
	}

	/** @return Field of users filtered by *Responsible* Roles (access codes) */
	public Field getResponsibles() {
		return getResponsibles(null, true) ;
	}
	
	/** @return Field of users filtered by *Responsible* Roles (access codes) */
	public Field getResponsibles(Set users, boolean applyActive) {
		return getUsers(new String[] { "edit", "edit_own", "edit_assigned",
											"edit_both", "change" }, users, null, applyActive) ;
	}
	
	public boolean isUserValid(String username, String[] accessCodes, String workFlowAction) {
		// A user is valid when their resolved code is in accessCodes and, if the action lists
		// groups, not all of the user's project groups are among them. A missing workflow or a
		// null group list accepts the user.
		if (username == null)
			return false ;
	
		boolean isValid = false ;

		if (containsString(accessCodes, getCode(username))) {
			isValid = true ;
	
			Workflow workflow = project.getWorkflow() ;

			if (workflow == null)
				return true ;

			String[] accessCodesGroups = (String[]) workflow.get(workFlowAction, 4) ;

			if (accessCodesGroups == null)
				return true ;

			// An empty group list keeps isValid true.
			if (accessCodesGroups.length != 0) {
				Set groups = Group.getGroup(project, username) ;
				isValid = !allInList(accessCodesGroups, groups) ;
			}
		}

		return isValid ;
	}

	/** @return Field of Fullnames (usernames as Keys) */
	public Field getFullnames(String[] accessCodes, Set users, boolean applyActive) {
		return getFullnames(accessCodes, users, null, null, applyActive) ;
	}
	
	/** @return Field of Fullnames (usernames as Keys), filtered by baseRole */
	public Field getFullnames(String[] accessCodes, Set users, String aliasResp, String fixedLoginGrp, boolean applyActive) {
		// Same scan as getUsers, but values are full names, and standalone groups are merged
		// whenever their code matches, even with no restriction set. No group-array filter runs.
		Persons persons = Persons.getInstance() ;
		DynamicField usernames = new DynamicField() ;
		Map sortedUsers = new HashMap() ;

		for (Iterator it = getAllUsernames().iterator() ; it.hasNext() ; ) {
			String username = (String) it.next() ;
			
			if (applyActive && persons.isDeactivatedUser(username))
				continue ;

			if (containsString(accessCodes, getCode(username)) &&
					(matchesGroupAccess(users, username))) {
				sortedUsers.put(username, persons.getFullname(username)) ;
			}
		}

		for (Iterator it = getStandaloneGroups().iterator() ; it.hasNext() ; ) {
			String groupname = (String) it.next() ;
			if (containsString(accessCodes, getAccessCodeOfGroup(groupname)) &&
					matchesUsername(users, groupname)) {
				sortedUsers.putAll(persons.getUserFullnamesOfGroup(groupname)) ;
			}
		}
		
		filterByBaseRole(sortedUsers, users, fixedLoginGrp) ;
		filterByAliasResponsible(sortedUsers, aliasResp) ;
		
		usernames.set(sortedUsers) ;

		return new SortedField(usernames) ;
	}

	/** @return Field of users filtered by users or groups list */
	public Field getAllUsers(Set users, String[] groups, String fixedLoginGrp, boolean applyActive) {
		return getUsers(null, users, null, groups, fixedLoginGrp, applyActive) ;
	}
	
	/** @return Field of users that have only the default role */
	public Field getUsersWithDefaultRole() {
		// Lists only directly listed users with no role-map entry; members of standalone groups
		// are not included.
		Persons persons = Persons.getInstance() ;
		DynamicField usernames = new DynamicField() ;
		Map resultUsers = new HashMap(userCodes.size()) ;

		for (Iterator it = getAllUsernames().iterator() ; it.hasNext() ; ) {
			String username = (String) it.next() ;
			if (roleMaps == null || !roleMaps.containsKey(username))
				resultUsers.put(username, persons.getDisplay(username)) ;
		}
		
		usernames.set(resultUsers) ;

		return new SortedField(usernames) ;
	}

	/** @return Field of any user with roles (keys 'username : roles', values 'display name : roles') */
	public Field getUserRoleMap() {
		// Returns null rather than an empty field when no user has roles.
		if (roleMaps == null || roleMaps.isEmpty())
			return null ;

		Persons persons = Persons.getInstance() ;
		DynamicField usernames = new DynamicField() ;

		String username ;
		Map resultUsers = new HashMap(roleMaps.size()) ;

		for (Iterator it = roleMaps.keySet().iterator() ; it.hasNext() ; ) {
			username = (String) it.next() ;
			Map roles = (Map) roleMaps.get(username) ;
			StringBuffer roleStr = null ;

			// A role with a non-null value is written in brackets, and a base-role group is
			// written bare. Example: "ann" with the TreeMap {dev=null, qa="lead"} builds
			// "dev;[qa]".
			for (Iterator roleIt = roles.keySet().iterator() ; roleIt.hasNext() ; ) {
				String roleOrGrp = (String) roleIt.next() ;
				String value = (String) roles.get(roleOrGrp) ;

				if (roleStr == null)
					roleStr = new StringBuffer() ;
				else
					roleStr.append(';') ;

				if (value != null)
					roleStr.append('[').append(roleOrGrp).append(']') ;
				else
					roleStr.append(roleOrGrp) ;
			}

			if (roleStr == null)
				continue ;
			else
				roleStr.insert(0, ' ').insert(0, ':').insert(0, ' ') ;

			// The key argument inserts the username before the value argument is evaluated. The
			// value then deletes that username again and prefixes the display name. The result is
			// the key "ann : dev;[qa]" and a value of the display name plus " : dev;[qa]", so
			// these two expressions must stay in this order.
			resultUsers.put(roleStr.insert(0, username).toString(),
				roleStr.delete(0, username.length()).insert(0, persons.getDisplay(username)).toString()) ;
		}

		usernames.set(resultUsers) ;

		return new SortedField(usernames) ;
	}

	/** @return users with author access codes */
	public Field getAuthors(boolean applyActive) {
		return getAuthors(null, applyActive) ;
	}
	
	/** @return users with author access codes */
	public Field getAuthors(Set users, boolean applyActive) {
		// The author codes are the responsible codes plus "submit".
		return getUsers(new String[] { "submit", "edit", "edit_own",
											"edit_assigned", "edit_both", "change" }, users, applyActive) ;
	}

	public void put(String username, String code) {
		if (username != null)
			userCodes.put(username, code) ;
	}

	public void setRole(String username, String group, String role) {
		if (username == null)
			return ;

		// A null group removes all of the user's roles. Otherwise roles go into a TreeMap, sorted
		// by group name, and a null role marks a base-role group.
		if (group == null) {
			if (roleMaps != null)
				roleMaps.remove(username) ;
		} else {
			if (roleMaps == null)
				roleMaps = new HashMap() ;
			Map roles = (Map) roleMaps.get(username) ;
			
			if (roles == null) {
				roles = new TreeMap() ;
				roleMaps.put(username, roles) ;
			}
			
			roles.put(group, role) ;
		}
	}

	public void clearRoles() {
		if (roleMaps != null)
			roleMaps.clear() ;
	}

	public void setAccessCodeOfGroup(String group, String accessCode) {
		groupCodes.put(group, accessCode) ;
	}

	public void remove(String username) {
		userCodes.remove(username) ;
		
		if (roleMaps != null)
			roleMaps.remove(username) ;
	}

	public void removeGroup(String group) {
		groupCodes.remove(group) ;
	}

	public void clear() {
		// Role maps are kept; load also calls clearRoles.
		userCodes.clear() ;
		groupCodes.clear() ;
	}

	private boolean containsString(String[] a, String s) {
		boolean contains = false ;
		// A null array or a null string gives false.
		if (a == null || s == null) {
			return contains ;
		}
		for (int i = 0 ; i < a.length ; i++) {
			contains = s.equals(a[i]) ;
			if (contains) {
				break ;
			}
		}
		return contains ;
	}

	private boolean allInList(String[] array, Set inSet) {
		// A null or empty array gives false. Otherwise the result is true only when every element
		// of inSet appears in the array, which holds for an empty set.
		if (array == null || array.length == 0) {
			return false ;
		}

		for (Iterator it = inSet.iterator() ; it.hasNext() ;) {
			if (!containsString(array, (String) it.next())) {
				return false ;
			}
		}

		return true ;
	}

	/**
	 * @return boolean: true if access-code is null or users is not null
	 * @param accessCode (String): the code with the access
	 * @param users (Set): the Set with the users
	 */
	private boolean isSetOrNull(String accessCode, Set users) {
		return users != null || accessCode == null ;
	}

	private boolean hasSet(String[] accessCodes, Set users) {
		// accessCodes is not consulted; the result is true whenever a restriction set exists.
		return users != null ;
	}

	/** XORs each character with a five-value cycling key */
	private static String xorChars(String source) {
		char[] chars = source.toCharArray() ;
		int len = chars.length ;
		int i = 0 ;
		int key ;
		do {
			switch (i % 5) {
				case 0: key = 40 ; break ;
				case 1: key = 9 ; break ;
				case 2: key = 61 ; break ;
				case 3: key = 20 ; break ;
				default: key = 73 ; break ;
			}
			chars[i] = (char)(chars[i] ^ key) ;
			i++ ;
		} while (i < len) ;
		return new String(chars) ;
	}

}
