package com.normenix.bean;

import com.normenix.util.StringUtil;
import com.normenix.util.SystemProperties;
import com.normenix.util.log.Log;

import java.util.Iterator;
import java.util.Set;

/**
 * Answers what a user may do in a project, from the project's Access and the
 * user's groups.
 */
public final class Permission implements Schema {

    /**
     * Only static methods; not instantiated.
     */
    private Permission() {
    }

    /** The access code of the user in the project, or null without access. */
    public static String getAccessCode(Project project, String username) {
        // No project or no user name means no access.
        if (project == null || username == null)
            return null;

        Access access = project.getAccess();
        String code = access.getCode(username);
        // The user's own code comes before the project's public access.
        return code != null ? code : access.getPublicAccess(username);
    }

    /** Whether the person may choose the e-mail triggers: guests may not. */
    public static boolean isAllowed(Person person) {
        return !person.isGuest();
    }

    /**
     * Whether the person may use the feature of this name: the setting of the
     * same name lists the groups that may, and without it all who have access
     * to the project may.
     */
    public static boolean isAllowed(String property, Person person) {
        // Without any access code the answer is no, even when the setting is empty.
        if (person.getAccessCode() == null)
            return false;

        String groups = SystemProperties.getProperty(property);
        if (groups == null || groups.trim().length() == 0)
            return true;

        // Any project role or the person's own group that appears in the comma-separated setting
        // grants the feature.
        Set allowed = StringUtil.makeSet(groups, ",");
        for (Iterator it = person.getRoles().iterator(); it.hasNext();) {
            if (allowed.contains(it.next()))
                return true;
        }
        return allowed.contains(person.getGroup());
    }

    /**
     * Whether a member of the group may change the preferences: guests may
     * not, unless the setting guest.prefs (AppContext) lets them.
     */
    public static boolean isPrefsAllowed(String group) {
        return AppContext.getEnableGuestPrefs() || !Group.getInstance().isGuest(group);
    }

    /**
     * Whether the user may open the issue (0: the project): with any access
     * code; as Query.doAccessFilter lists them, one who may only submit the
     * issues he reported, a guest those he reported or that are assigned to him.
     */
    public static boolean viewAllowed(Project project, int issueId, String username, Set roles) {
        // The user's own code, else one of the roles' codes; null means no access at all.
        String code = getCode(project, username, roles);
        if (code == null)
            return false;
        if (issueId == 0)
            return true;
        // Checked before the guest test, so a guest with submit access sees only the issues he
        // reported.
        if (code.equals(Access.CODE_SUBMIT))
            return isOwnIssue(project, issueId, username, true, false);
        if (Group.getInstance().isGuest(roles))
            return isOwnIssue(project, issueId, username, true, true);
        return true;
    }

    /**
     * Whether the user may save the issue (0: a new issue): not with view
     * access; a new issue with any other code; an existing one with edit or
     * change, with edit_own if he reported it, with edit_assigned if it is
     * assigned to him, with edit_both in either case; never with submit.
     */
    public static boolean saveAllowed(Project project, int issueId, String username, Set roles) {
        String code = getCode(project, username, roles);
        if (code == null || code.equals(Access.CODE_VIEW))
            return false;
        // A new issue may be saved with every code except view, submit included. Submit reaches
        // the final false only for existing issues.
        if (issueId == 0 || code.equals(Access.CODE_EDIT) || code.equals(Access.CODE_CHANGE))
            return true;
        if (code.equals(Access.CODE_EDIT_OWN))
            return isOwnIssue(project, issueId, username, true, false);
        if (code.equals(Access.CODE_EDIT_ASSIGNED))
            return isOwnIssue(project, issueId, username, false, true);
        if (code.equals(Access.CODE_EDIT_BOTH))
            return isOwnIssue(project, issueId, username, true, true);
        return false;
    }

    // the user's own code, else the first code of one of the user's roles
    private static String getCode(Project project, String username, Set roles) {
        String code = getAccessCode(project, username);
        if (code == null && project != null && roles != null) {
            // Stops at the first role that has a code, in the set's iteration order. With several
            // roles, which code wins depends on that order.
            for (Iterator it = roles.iterator(); code == null && it.hasNext();)
                code = project.getAccess().getAccessCodeOfGroup((String) it.next());
        }
        return code;
    }

    // whether the user reported the issue (author) or is its responsible now
    private static boolean isOwnIssue(Project project, int issueId, String username,
            boolean author, boolean responsible) {
        // Any failure to load the issue is logged and counts as not his, which denies access.
        try {
            Issue issue = Issue.load(project, issueId);
            // User names are compared ignoring case.
            return author && username.equalsIgnoreCase(issue.getOriginalAuthor())
                    || responsible && username.equalsIgnoreCase(issue.get(RESPONSIBLE));
        } catch (Exception e) {
            Log.error(e);
            return false;
        }
    }
}
