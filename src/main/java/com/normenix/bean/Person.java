/*
 * Represents a user and their session state: credentials, profile fields, the current and default
 * project, the user's project list and its grouping, stored queries and reports, and a lazily
 * built admin object. Persistence is delegated to PersonEntity, while permission questions go to
 * Permission and Group with the current project and the username. login combines optional LDAP
 * authentication with the database record and the in-memory Persons cache to set salt, group and
 * password hash before handing the object to PersonEntity.login. The transient Project fields are
 * rebuilt from the stored ids on demand by getProject and getDefaultProject.
 */
package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.PersonEntity;
import com.normenix.security.Login;
import com.normenix.security.MD5;
import com.normenix.security.PasswordGenerator;
import com.normenix.security.SecureRandomGenerator;
import com.normenix.security.ldap.Ldap;
import com.normenix.util.DynamicField;
import com.normenix.util.InfoException;
import com.normenix.util.StringComparator;
import com.normenix.util.log.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Person extends PersonBase implements Login {
    /**
     * Not serialized; the getters rebuild them from projectId and defaultProjectId when they are
     * null.
     */
    private transient Project project;
    private transient Project defaultProject;

    private String projectId;
    private String defaultProjectId;

    /**
     * Set true by a successful LDAP bind in login; once true, a later login skips LDAP and does
     * not read the database record.
     */
    private boolean authenticated = false;
    private String signature;
    private String browseMode;
    private String company;
    private String address;
    private String phone;
    private DynamicField storedQuery;
    private DynamicField storedReport;
    private DynamicField projectList;
    /**
     * Maps a project group name to a DynamicField of the project ids and names in it, sorted by
     * StringComparator; getProjectGroups rebuilds it and sets it to null when no listed project
     * has a group.
     */
    private Map projectGroups;
    /**
     * Cache keyed by project id of the usernames visible to a user with group-type roles, filled
     * lazily by getGroupedUsers.
     */
    private Map groupedUsers;
    private Date timestamp;
    /**
     * Built lazily by getQuery and cleared by switchProject, so the next call builds a query for
     * the new project.
     */
    private Query query = null;
    private Admin admin = null;

    public Person() {
    }

    public Person(String username) {
        super(username);
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public void hashPassword(String password) {
        encryptPassword(password, false);
    }

    /**
     * With isUpdate the salt already held is reused, so the hash can match what was stored before;
     * otherwise a fresh salt is generated and saved both here and in the Persons cache. A null
     * password leaves password and salt unchanged.
     */
    private void encryptPassword(String password, boolean isUpdate) {
        if (password != null) {
            if (isUpdate) {
                String salt = getSalt();

                setPassword(MD5.hash(password, salt));
            } else {
                String salt = SecureRandomGenerator.get();

                setPassword(MD5.hash(password, salt));
                setSalt(salt);
                // Keeps the Persons cache in step, because login takes the salt from that cache
                // for users it already holds.
                Persons.getInstance().updateSalt(getUsername(), salt);
            }
        }
    }

    public void save() throws DBException, InfoException {
        PersonEntity.save(this);
    }

    public void delete() throws DBException, InfoException {
        PersonEntity.delete(this);
    }

    /**
     * Rehashes with the salt this object already holds and does not change the salt, so the salt
     * must have been set by login, load or hashPassword.
     */
    public void updatePassword(String password) throws DBException {
        encryptPassword(password, true);
        PersonEntity.updatePassword(this);
    }

    public void updateStatus() throws DBException {
        PersonEntity.updateStatus(this);
    }

    public static Person load(int id) throws DBException, InfoException {
        return PersonEntity.load(id);
    }

    public static void delete(int id) throws DBException, InfoException {
        PersonEntity.delete(id);
    }

    public static void delete(String username) throws DBException, InfoException {
        PersonEntity.delete(username);
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getBrowseMode() {
        return browseMode;
    }

    public void setBrowseMode(String browseMode) {
        this.browseMode = browseMode;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean emailTriggerAllowed() {
        return Permission.isAllowed(this);
    }

    public boolean isAllowed(String property) {
        return Permission.isAllowed(property, this);
    }

    public boolean isPrefsAllowed() {
        return Permission.isPrefsAllowed(getGroup());
    }

    public boolean viewAllowed(int issueId) {
        return Permission.viewAllowed(getProject(), issueId, getUsername(), getRoles());
    }

    public boolean saveAllowed(int issueId) {
        return Permission.saveAllowed(getProject(), issueId, getUsername(), getRoles());
    }

    /**
     * When the issue is this user's own copy and carries the id being checked, the check runs with
     * issueId 0 instead. Example: issue 42 copied by user 7, checked by user 7 with id 42, becomes
     * saveAllowed(0); checked by user 8 it stays saveAllowed(42).
     */
    public boolean saveAllowed(Issue issue, int issueId) {
        if ((issue != null) && (issue.getCopiedByUser() == this.getId()) && (issue.getId() == issueId)) {
            issueId = 0;
        }

        return saveAllowed(issueId);
    }

    public boolean saveAllowed(IssueForm form) {
        int issueId = 0;

        // A null form, or a form copied by this user, leaves issueId at 0; any other form is
        // checked against its own issue id.
        if ((form != null) && (form.getCopiedByUser() != this.getId())) {
            issueId = form.getIssueId();
        }

        return saveAllowed(issueId);
    }

    /**
     * LDAP is tried first only when the edition supports it, the session is not yet authenticated
     * and the username is not the admin group name; a successful bind can replace the username
     * with the directory uid. Salt and group then come from the Persons cache, or from the
     * database record, before the password hash is set and the object is passed to
     * PersonEntity.login.
     */
    public void login(String username, String password) throws DBException, InfoException {
        Ldap ldap = null;

        if (!authenticated && Project.Edition.ldap()) {
            if ((username != null) && !username.equalsIgnoreCase(Group.ADMIN)) {
                ldap = new Ldap();
                String uid = ldap.authenticate(username, password);

                if (uid != null) {
                    authenticated = true;

                    // Continue under the directory uid when it differs from the typed name beyond
                    // case, so every later lookup uses that name.
                    if (!uid.equalsIgnoreCase(username)) {
                        username = uid;
                    }
                } else {
                    // A null uid means the bind failed; clearing ldap makes the rest of the method
                    // treat this as a plain database login.
                    ldap = null;
                }
            }
        }

        Persons persons = Persons.getInstance();
        Person person;
        boolean contains;

        setUsername(username);
        // Called after setUsername so the cache check sees the possibly replaced username.
        contains = persons.contains(this);

        // Only a session authenticated before this call reaches here with ldap null and
        // authenticated true, and such a login skips the database record.
        if ((ldap == null) && authenticated) {
            person = null;
        } else {
            person = PersonEntity.getPerson(username);
        }

        // For an LDAP user missing from the cache: with no database record, group, full name and
        // email come from the directory, GUEST is used when an email exists but no OU, and a new
        // salt is made; an existing record supplies salt and group.
        if (ldap != null) {
            if (!contains) {
                if (person == null) {
                    if (ldap.getOU() != null) {
                        setGroup(ldap.getOU());
                    }

                    if (ldap.getCN() != null) {
                        setFullname(ldap.getCN());
                    }

                    if (ldap.getEmail() != null) {
                        setEmail(ldap.getEmail());

                        if (getGroup() == null) {
                            setGroup(Group.GUEST);
                        }
                    }

                    setSalt(SecureRandomGenerator.get());
                } else {
                    setSalt(person.getSalt());
                    setGroup(person.getGroup());
                }
            }
        }

        // Cache values override anything set above for a known user; an unauthenticated user
        // missing from the cache takes salt and group from the database record, if one exists.
        if (contains) {
            setSalt(persons.getSalt(getUsername()));
            setGroup(persons.getGroup(getUsername()));
        } else if (!authenticated) {
            if (person != null) {
                setSalt(person.getSalt());
                setGroup(person.getGroup());
            }
        }

        // LDAP users keep their stored hash, or get a random generated password hashed with the
        // current salt, so the typed password is never hashed for them; other users have the typed
        // password hashed with the salt just set.
        if (ldap != null) {
            if ((person != null) && (person.getPassword() != null)) {
                setPassword(person.getPassword());
            } else {
                encryptPassword(new PasswordGenerator().get(), true);
            }
        } else {
            encryptPassword(password, true);
        }

        PersonEntity.login(this);
    }

    public boolean isAdmin() {
        return Group.isAdmin(getGroup());
    }

    public boolean isProjectAdmin() {
        return isProjectAdmin(getProject());
    }

    /**
     * Returns false whenever the project list is empty, whatever the group; otherwise true if the
     * main group, or any role in the given project, is a project-admin group.
     */
    protected boolean isProjectAdmin(Project project) {
        if (getProjectListSize() > 0) {
            if (Group.isProjectAdmin(getGroup())) {
                return true;
            }

            Set groups = getRoles(project);

            for (Iterator i = groups.iterator(); i.hasNext();) {
                if (Group.isProjectAdmin((String) i.next())) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isGuest() {
        Group group = Group.getInstance();
        Set groups = getRoles();

        return group.isGuest(groups) || group.isTypeGuestGroup(groups);
    }

    public boolean isUserGrouped() {
        return Group.getInstance().isTypeGroup(getRoles());
    }

    /**
     * Roles of the group type restrict the user to exactly those roles; any other user may use
     * every group code of the project.
     */
    public String[] getAllowedGroups(Project project) {
        Set groups = getRoles(project);
        Group grp = Group.getInstance();
        String[] allowedGroups;

        if (grp.isTypeGroup(groups)) {
            allowedGroups = (String[]) groups.toArray(new String[0]);
        } else {
            allowedGroups = grp.codes(project);
        }

        return allowedGroups;
    }

    /**
     * Returns null unless the roles in the current project are group-typed or guest-group-typed.
     * Results are cached per project id, and the cache is not cleared when the project changes,
     * since the key already differs.
     */
    public Set getGroupedUsers() {
        Set groups = getRoles();
        Set users = null;
        Group grp = Group.getInstance();

        if (grp.isTypeGroup(groups) || grp.isTypeGuestGroup(groups)) {
            if (groupedUsers == null) {
                groupedUsers = new HashMap();
            }

            users = (Set) groupedUsers.get(getProjectId());

            if (users == null) {
                try {
                    users = PersonEntity.getGroupedUsers(getProjectId(), groups);
                } catch (Exception e) {
                }

                // A failed or empty lookup falls back to a set holding only this user, and that
                // fallback is cached like a real result.
                if ((users == null) || users.isEmpty()) {
                    users = new HashSet(1);
                    users.add(getUsername());
                }

                groupedUsers.put(getProjectId(), users);
            }
        }

        return users;
    }

    /**
     * An empty id, or the current project's id, returns the current project unchanged. An id
     * missing from a loaded project list, or a project where the user has no access code, returns
     * null and keeps the current project. Otherwise the project becomes current, the cached query
     * is dropped and the stored queries are reloaded for it.
     */
    public Project switchProject(String projectId) throws DBException, InfoException {
        if ((projectId == null) || (projectId.length() == 0)) {
            return project;
        } else if ((project != null) && projectId.equals(project.getId())) {
            return project;
        } else if ((projectList != null) && !projectList.contains(projectId)) {
            return null;
        } else {
            Project prj = Project.getInstance(projectId);

            if (getAccessCode(prj) == null) {
                return null;
            } else {
                if ((project == null) || !projectId.equals(project.getId())) {
                    setProject(prj);
                    query = null;
                    PersonEntity.loadStoredQuery(this);
                }

                return prj;
            }
        }
    }

    public void loadProjectList() throws DBException, InfoException {
        PersonEntity.loadProjectList(this);
    }

    /**
     * Built once, and only for project admins; a SystemAdmin set earlier by loadAdmin is returned
     * as is.
     */
    public Admin getAdmin() {
        if ((admin == null) && isProjectAdmin()) {
            admin = new ProjectAdmin(this);
        }

        return admin;
    }

    public Set getRoles() {
        return getRoles(getProject());
    }

    public Set getRoles(Project project) {
        return Group.getGroup(project, getUsername());
    }

    public Query getQuery() {
        if (query == null) {
            query = new Query(this);
        }

        return query;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    public String getAccessCode() {
        return getAccessCode(getProject());
    }

    /**
     * A null access code, from no current project or no access, matches none of the five codes and
     * gives false.
     */
    public boolean canEdit() {
        String accessCode = getAccessCode();

        return "edit".equals(accessCode) || "edit_own".equals(accessCode) 
                || "edit_assigned".equals(accessCode) || "edit_both".equals(accessCode) || "change".equals(accessCode);
    }
    
    public String getAccessCode(Project project) {
        if (project == null) {
            return null;
        } else {
            String accessCode = Permission.getAccessCode(project, getUsername());

            // Side effect: a project where the user has lost access is removed from the cached
            // project list, so later list views and switchProject skip it.
            if ((accessCode == null) && (projectList != null)) {
                projectList.remove(project.getId());
            }

            return accessCode;
        }
    }

    public Project getProject() {
        if ((project == null) && (projectId != null)) {
            project = Project.getInstance(projectId);
        }

        return project;
    }

    public String getProjectId() {
        return projectId;
    }

    /**
     * A null project clears the object but keeps the old projectId, so getProject reloads that id
     * on its next call.
     */
    public void setProject(Project project) {
        this.project = project;

        if (project != null) {
            projectId = project.getId();
        }
    }

    /**
     * Sets only the id; a Project object already held is still returned by getProject until it is
     * cleared. The default-project setters follow the same rule.
     */
    public void setProject(String projectId) {
        this.projectId = projectId;
    }

    public Project getDefaultProject() {
        if ((defaultProject == null) && (defaultProjectId != null)) {
            defaultProject = Project.getInstance(defaultProjectId);
        }

        return defaultProject;
    }

    public String getDefaultProjectId() {
        return defaultProjectId;
    }

    public void setDefaultProject(Project project) {
        defaultProject = project;

        if (project != null) {
            defaultProjectId = project.getId();
        }
    }

    public void setDefaultProject(String projectId) {
        defaultProjectId = projectId;
    }

    public boolean containsProject(String projectId) {
        return (projectList != null) && (projectId != null) && projectList.contains(projectId);
    }

    public int getProjectListSize() {
        if ((projectList == null) || projectList.isEmpty()) {
            return 0;
        } else {
            // Counts the entries of the value list, which are the project ids.
            return projectList.getValueList().size();
        }
    }

    public DynamicField getProjectList() {
        if ((projectList != null) && !projectList.isEmpty()) {
            // make sure the project names are refreshed and not out of date
            for (Iterator i = projectList.getValueList().iterator(); i.hasNext();) {
                String id = (String) i.next();
                // Ids whose project is not in memory are skipped and keep their old name.
                Project project = Project.getFromMemory(id);

                if ((project != null) && !project.getName().equals(projectList.getText(id))) {
                    projectList.add(id, project.getName());
                }
            }
        }

        return projectList;
    }

    /**
     * A non-empty group is looked up in projectGroups as last built by getProjectGroups or
     * addProjectGroup; an unknown group, or no map yet, gives null.
     */
    public DynamicField getProjectList(String group) {
        if ((group == null) || (group.length() == 0)) {
            return getProjectList();
        } else if (projectGroups != null) {
            return (DynamicField) projectGroups.get(group);
        }

        return null;
    }

    public Set getProjectGroups() {
        // Refreshes project names first, so the grouped lists below are built with current names.
        getProjectList();

        if ((projectList == null) || projectList.isEmpty()) {
            projectGroups = null;
        } else {
            boolean hasGroups = false;

            for (Iterator i = projectList.getValueList().iterator(); i.hasNext();) {
                Project project = Project.getFromMemory((String) i.next());

                if ((project != null) && (project.getGroup() != null)) {
                    hasGroups = true;
                }
            }

            // Clears the map when no listed project found in memory has a group, which also drops
            // entries added through addProjectGroup.
            if (!hasGroups) {
                projectGroups = null;
            } else {
                if (projectGroups == null) {
                    projectGroups = new TreeMap(new StringComparator());
                }

                for (Iterator i = projectList.getValueList().iterator(); i.hasNext();) {
                    Project project = Project.getFromMemory((String) i.next());

                    if ((project != null) && (project.getGroup() != null)) {
                        String group = project.getGroup();
                        DynamicField biglist = (DynamicField) projectGroups.get(group);

                        if (biglist == null) {
                            biglist = new DynamicField();
                            projectGroups.put(group, biglist);
                        }

                        biglist.add(project.getId(), project.getName());
                    }
                }

                // Entries can come from addProjectGroup or earlier builds, so ids that have left
                // the project list are removed here and groups left empty are dropped through the
                // iterator. Example: list {A, B} with only A in group X keeps X holding A, and an
                // old entry C under group Y is removed along with Y.
                for (Iterator i = projectGroups.keySet().iterator(); i.hasNext();) {
                    String group = (String) i.next();
                    DynamicField biglist = (DynamicField) projectGroups.get(group);

                    if (biglist != null) {
                        if (!biglist.isEmpty()) {
                            for (Iterator j = biglist.getValueList().iterator(); j.hasNext();) {
                                String id = (String) j.next();

                                if (!projectList.contains(id)) {
                                    j.remove();
                                }
                            }
                        }

                        if (biglist.isEmpty()) {
                            i.remove();
                        }
                    } else {
                        i.remove();
                    }
                }
            }
        }

        if (projectGroups == null) {
            return null;
        }

        // The TreeMap key set is sorted by StringComparator and is backed by the map, so it
        // reflects later changes to the groups.
        return projectGroups.keySet();
    }

    public void setProjectList(DynamicField projectList) {
        this.projectList = projectList;
    }

    /**
     * Adds one project to a group's list, creating the map and the list on first use; a repeated
     * id is handed to DynamicField.add again.
     */
    public void addProjectGroup(String group, String id, String name) {
        if (projectGroups == null) {
            projectGroups = new TreeMap(new StringComparator());
        }

        DynamicField biglist = (DynamicField) projectGroups.get(group);

        if (biglist == null) {
            biglist = new DynamicField();
            projectGroups.put(group, biglist);
        }

        biglist.add(id, name);
    }

    public DynamicField getStoredQuery() {
        if (storedQuery == null) {
            // Created empty on first access under the name query; getStoredReport does the same
            // under report.
            storedQuery = new DynamicField("query");
        }

        return storedQuery;
    }

    public DynamicField getStoredReport() {
        if (storedReport == null) {
            storedReport = new DynamicField("report");
        }

        return storedReport;
    }

    public void setStoredQuery(DynamicField storedQuery) {
        this.storedQuery = storedQuery;
    }

    public void setStoredReport(DynamicField storedReport) {
        this.storedReport = storedReport;
    }

    /**
     * Only admins get a SystemAdmin, loaded at once; other users keep whatever admin getAdmin
     * builds.
     */
    public void loadAdmin() throws DBException {
        if (isAdmin()) {
            admin = new SystemAdmin();
            ((SystemAdmin) admin).load();
        }
    }

    public ProjectTheme getTheme() {
        // Admins, and users with no current project, get the default theme.
        if (!isAdmin() && (getProject() != null)) {
            return getProject().getTheme();
        }

        return ProjectTheme.getDefault();
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void saveTimestamp(Date timestamp) {
        if (timestamp != null) {
            // Writes only when at least 6000 ms have passed since the held timestamp: held 100000
            // and new 105999 gives 5999, nothing is stored; new 106000 is stored and written. A
            // skipped value does not replace the held one, and a failed write is only logged after
            // the field has already changed.
            if ((this.timestamp == null) || ((timestamp.getTime() - this.timestamp.getTime()) >= 6000)) {
                this.timestamp = timestamp;

                try {
                    PersonEntity.updateTimestamp(this);
                } catch (DBException e) {
                    Log.error(e);
                }
            } 
        }
    }

    // returns false if the user is no longer known; otherwise makes sure the current
    // project is a loaded one from the user's project list
    public boolean doSync() {
        if (!Persons.getInstance().getUsernames().contains(getUsername())) {
            return false;
        }

        // getProject runs first so a project is rebuilt from projectId before its loaded state is
        // checked.
        if ((getProject() != null) && project.isLoaded()) {
            return true;
        }

        // The current project is not loaded, so its id is dropped from the list before a
        // replacement is sought.
        if ((project != null) && (projectList != null)) {
            projectList.remove(project.getId());
        }

        if ((projectList != null) && !projectList.isEmpty()) {
            // The first loaded project becomes current; ids before it that are not in memory or
            // not loaded are removed from the list.
            for (Iterator i = projectList.getValueList().iterator(); i.hasNext();) {
                Project p = Project.getFromMemory((String) i.next());

                if ((p != null) && p.isLoaded()) {
                    setProject(p);

                    return true;
                } else {
                    i.remove();
                }
            }
        }

        // Reached when the list is missing, empty or has no loaded project; the current project is
        // left as it was.
        return false;
    }

    // reverses the XOR masking applied to string constants
    private static String decode(String s) {
        // Characters are XORed in place with a key picked by position modulo 5, then a new String
        // is built from the array.
        char[] chars = s.toCharArray();
        int i = 0;

        do {
            int key;

            switch (i % 5) {
                case 0:
                    key = 102;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 9;
                    break;
                default:
                    key = 9;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);

        return new String(chars);
    }
}
