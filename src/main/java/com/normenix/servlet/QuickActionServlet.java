/*
 * Applies assign, close or delete to one issue or to a set of issues selected on a list page,
 * updates the issue array cached in the session, and redirects. doPost checks the session person
 * and sets the project, then branches. With a requestor and the select action it collects the
 * checked issue ids and hands them to returnToRequestor. With an issue parameter it runs
 * applyActionToIssue; otherwise it groups the checked ids by project and runs applyActionToIssues.
 * Selected issues arrive as parameter names that start with a digit, optionally followed by ':'
 * and a project id, and errors travel back as an encoded message appended to the redirect URL by
 * appendError.
 */
package com.normenix.servlet;

import com.normenix.bean.Issue;
import com.normenix.bean.IssueList;
import com.normenix.bean.Person;
import com.normenix.bean.Persons;
import com.normenix.bean.Project;
import com.normenix.bean.Query;
import com.normenix.bean.QuickAction;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Applies quick actions to selected issues.
 *
 */
public class QuickActionServlet extends BaseServlet {

	/**
	 * GET requests take the same path as POST.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res) 
								throws ServletException, IOException {
		doPost(req, res);
	}
	
	public void doPost(HttpServletRequest req, HttpServletResponse res) 
								throws ServletException, IOException {
		// check cookie/session
		HttpSession s = req.getSession(false);
		Person person = getPerson(s, req, res);
		// if valid request
		if (person == null || !isValidRequest(req, s))
			return;
		// set project
		try {
			// If setting the project fails, the error goes to list.jsp because appendError
			// receives a null buffer.
			setProject(s, person, req);
		} catch (Exception e) {
			// append error to request url
			res.sendRedirect(appendError(req, null, getMessageError(s, e)).toString());
			return;
		}

		String cp = getContextPath(req);
		// check return url
		String rl = req.getParameter("requestor"); //$NON-NLS-N$
		String a = req.getParameter("action");  //$NON-NLS-N$
		// Select mode applies only when a requestor is given, and the ids are checked against the
		// person's current project.
		if (rl != null && "select".equalsIgnoreCase(a)) { //$NON-NLS-N$
			// inspect to see if selected ids match project
			Set ids = getSelectedIds(req, person.getProjectId());
			// Null here means one of three things: a selected id carried a different project, no
			// parameter names were available, or no id-shaped parameter was found. All three
			// produce the same message.
			if (ids == null) {
				res.sendRedirect(appendError(req, null, 
					"The selected issues must belong to the project of the form.").toString());  //$NON-NLS-N$
			
			} else {
				returnToRequestor(s, cp, res, rl, ids);
			}
			return;
		}
		String id = req.getParameter("issue"); //$NON-NLS-N$
		String url = SessionUtil.getReferUrl(s, person.getProjectId(), rl);
		// With neither a referring URL nor an issue id there is no target, so the request ends
		// without a redirect.
		if (url == null && id == null) {
			return;
		} else if (a == null || isActionDenied(person, a)) {
			res.sendRedirect(url != null ? url : new StringBuffer(cp).append("/list.jsp") //$NON-NLS-N$
					.append('?').append("project").append('=').append(person.getProjectId()).toString()); //$NON-NLS-N$
		} else {
			String u = req.getParameter("responsible"); //$NON-NLS-N$
			// Assign without a responsible parameter assigns the issue to the current user.
			if (a.equalsIgnoreCase("assign") && u == null) //$NON-NLS-N$
				u = person.getUsername();
			if (id == null) {
				if (url == null) {
					return;
				} else {
					// get selected ids
					Map m = groupSelectedIds(req);
					// Bulk path: ids are grouped by project, and the referring URL receives any
					// error message.
					applyActionToIssues(m, u, a, new StringBuffer(url), 
							person, s, req, res);
				}
			} else {
				// Single-issue path: sb is the editissue.jsp prefix ending in issue=, and an issue
				// id is appended to it later. The fallback list URL carries refresh=true.
				applyActionToIssue(id, u, 
					new StringBuffer(cp).append("/editissue.jsp?project=") //$NON-NLS-N$
						.append(person.getProjectId()).append('&')
							.append("issue").append('='), a, //$NON-NLS-N$
					url == null ? new StringBuffer(cp).append("/list.jsp") //$NON-NLS-N$
							.append('?').append("project").append('=') //$NON-NLS-N$
							.append(person.getProjectId())
							.append("&refresh=true") :  new StringBuffer(url), //$NON-NLS-N$
							person, s, req, res);
			}
		}
	}

	/**
	 * Builds a map from project id to a set of id strings. For a name such as 12:P1 the key is P1
	 * and 12 is stored, while a bare 42 is stored under the null key. Names whose id part is not
	 * an integer, such as 3x, are dropped by the empty catch. Ids stay strings because
	 * applyActionToIssues compares them with String.valueOf of each issue id.
	 */
	private Map groupSelectedIds(HttpServletRequest req) {
		Enumeration ps = req.getParameterNames();
		if (ps == null) {
			return null;
		}
		Map m = new HashMap();
		while (ps.hasMoreElements()) {
			String n = (String)ps.nextElement();
			if (n.length() == 0 || !Character.isDigit(n.charAt(0)))
				continue;
			try {
				int i = n.indexOf(':');
				String k = null;
				if (i != -1) {
					k = n.substring(i + 1);
					n = n.substring(0, i);
				}
				Integer.parseInt(n); // validate
				Set s = (Set)m.get(k);
				if (s == null) {
					s = new HashSet();
					m.put(k, s);
				}
				s.add(n);
			} catch (NumberFormatException nfe) {
			}
		}
		return m;
	}

	/**
	 * Unlike groupSelectedIds, this collects Integer ids and rejects the whole selection by
	 * returning null as soon as one name carries a project suffix different from pid. Names
	 * without a suffix are accepted as belonging to pid.
	 */
	private Set getSelectedIds(HttpServletRequest req, String pid) {
		Enumeration ps = req.getParameterNames();
		if (ps == null) {
			return null;
		}
		Set s = null;
		while (ps.hasMoreElements()) {
			String n = (String)ps.nextElement();
			if (n.length() == 0 || !Character.isDigit(n.charAt(0)))
				continue;
			try {
				int i = n.indexOf(':');
				if (i != -1) {
					// project
					String k = n.substring(i + 1);
					if (k != null && !k.equals(pid)) {
						return null;
					}
					n = n.substring(0, i);
				}
				Integer id = new Integer(n);
				if (s == null) {
					s = new HashSet();
				}
				s.add(id);
			} catch (NumberFormatException nfe) {
			}
		}
		return s;
	}

	/**
	 * Only issues present in the session's current issue list are acted on. Each listed issue
	 * whose id string appears in the set for its project is copied into ms, keyed by project and
	 * then by id. If nothing matches, no QuickAction runs and the user is redirected without an
	 * error.
	 */
	private void applyActionToIssues(Map m, String user, String a, 
			StringBuffer url, Person p, HttpSession s, 
			HttpServletRequest req, HttpServletResponse res) 
						throws ServletException, IOException {

		String errMsg = null;
		// compose id set
		if (m != null && !m.isEmpty()) {
			// get current list
			IssueList il = SessionUtil.getIssueList(s, p.getProjectId());
			Issue[] iss = il.getIssues();
			Map ms = new HashMap(m.size());
			for (int i = 0; i < iss.length; i++) {
				Issue iss1 = iss[i];
				String id = String.valueOf(iss1.getId());
				String pid = iss1.getProjectId();
				Set ids = (Set)m.get(pid);
				if (ids != null && ids.contains(id)) {
					Map mi = (Map)ms.get(pid);
					if (mi == null) {
						mi = new HashMap();
						ms.put(pid, mi);
					}
					mi.put(id, iss1);
				}
			}
			if (!ms.isEmpty()) {
				QuickAction qa = new QuickAction();
				if (a.equalsIgnoreCase("assign")) { //$NON-NLS-N$
					iss = qa.assign(iss, ms, user, p.getUsername());
				} else if (a.equalsIgnoreCase("close")){ //$NON-NLS-N$
					Query q = SessionUtil.getQuery(s, p.getProjectId());
					// Without a session query, true is passed in place of the query's ignoreClosed
					// setting.
					boolean b = q == null ? true : q.ignoreClosed();
					iss = qa.close(iss, ms, p.getUsername(), p.getRoles(),
							b);
				} else if (a.equalsIgnoreCase("delete")) { //$NON-NLS-N$
					iss = qa.delete(iss, ms, p.getDisplay());
				}
				errMsg = qa.getError();
				// The array returned by QuickAction replaces the session copy, so list pages
				// reflect the change.
				SessionUtil.setIssueArray(s, p.getProjectId(), iss);
			}
		}
		if (errMsg != null) {
			// The error is joined to the query string with '?' or '&', depending on whether the
			// URL already has a '?'.
			if (url.indexOf("?") == -1) {
				url.append("?"); //$NON-NLS-N$
			} else {
				url.append("&"); //$NON-NLS-N$
			}
			url.append(encode(req, errMsg));
		}
		res.sendRedirect(url.toString());
	}

	/**
	 * Loads the target issue, reusing the session's issue when its id matches, and makes sure a
	 * session query and issue list exist. It then merges the loaded issue into that list and
	 * applies the action through QuickAction. Finally it redirects back to url, to the edit page
	 * of this issue, or to the next issue in browse mode.
	 */
	private void applyActionToIssue(String id, String user, StringBuffer sb, 
			String a, StringBuffer url,
			Person p, HttpSession s, HttpServletRequest req, HttpServletResponse res) 
						throws ServletException, IOException {

		StringBuffer errsb = null;
		Issue issue = null;		
		Project project = p.getProject();
		String pid = project.getId();
		// A non-numeric id or a failed load is kept as an error message rather than thrown, and
		// the redirect at the end still happens.
		try {
			int intId = Integer.parseInt(id);
			// check the session issue
			issue = SessionUtil.getIssue(s, pid);
			if (issue == null || intId != issue.getId()) {
				// reload
				issue = Issue.load(project, intId);
			}
		} catch (Exception e) {
			// catch error
			errsb = new StringBuffer(e.getMessage());
		}
		// get query from session
		Query query = SessionUtil.getQuery(s, pid);
		// With no session query, the person's query is loaded if needed and its result is stored
		// as the session list. A listing failure is ignored, and the code below copes with a
		// missing list.
		if (query == null) {
			query = p.getQuery();
			if (!query.isLoaded()) {
				query.loadFilter();
			}
			try {
				SessionUtil.setIssueList(s, pid, query.list());
			} catch (Exception e) {
				// ignore
			}
		}
		if (issue != null && query != null) {
			// get current list, if null, compose current issue into query list
			IssueList il = SessionUtil.getIssueList(s, pid);
			Issue[] iss = null;
			if (il != null) {
				iss = il.getIssues();
			}
			// With no list, a one-element array holds the issue. Otherwise the matching entry is
			// replaced in place, or the issue is put first when absent; for example, list [5,7]
			// and issue 9 gives [9,5,7].
			if (iss == null) {
				iss = new Issue[] {IssueServlet.setIssue(p, project, null, 
					issue, query.getShowColumns())};
			} else {
				// replace the issue with the provided id, if it does not
				// exist, put it first
				boolean b2 = false;
				int target = issue.getId();
				for (int i = 0; i < iss.length; i++) {
					Issue iss2 = iss[i];
					if (iss2.getId() == target) {
						b2 = true;
						iss[i] = IssueServlet.setIssue(p, project, iss2, issue, 
								query.getShowColumns());
						break;
					}
				}
				if (!b2) {
					// add
					Issue[] newIss = new Issue[iss.length + 1];
					newIss[0] = IssueServlet.setIssue(p, project, null, 
							issue, query.getShowColumns());
					for (int i = 0; i < iss.length; i++) {
						newIss[i + 1] = iss[i];
					}
					iss = newIss;
				}
			}
			Map m = new HashMap(1);
			Map mi = new HashMap(1);
			// The responsible field is replaced by that person's full name from Persons before the
			// action runs.
			issue.set("responsible", //$NON-NLS-N$
				Persons.getInstance().getFullname(issue.get("responsible"))); //$NON-NLS-N$
			mi.put(id, issue);
			m.put(pid, mi);
			// c keeps the list size from before the action, so the browse index can be shifted by
			// any change in size.
			int c = iss.length;
			QuickAction qa = new QuickAction();
			boolean qc = false;
			if (a.equalsIgnoreCase("assign")) { //$NON-NLS-N$
				iss = qa.assign(iss, m, user, p.getUsername());
				// Assigning to oneself sends the user to this issue's edit page and turns off the
				// move to the next issue.
				if (user.equals(p.getUsername())) {
					qc = true;
					url = sb.append(id);
				}
			} else if (a.equalsIgnoreCase("close")){ //$NON-NLS-N$
				iss = qa.close(iss, m, p.getUsername(), p.getRoles(),
						query == null ? true : query.ignoreClosed());
			} else if (a.equalsIgnoreCase("delete")) { //$NON-NLS-N$
				iss = qa.delete(iss, m, p.getDisplay());
			}
			String err;
			err = qa.getError();
			// QuickAction errors are appended after any load error, separated by '/ '.
			if (err != null) {
				if (errsb == null) {
					errsb = new StringBuffer();
				} else {
					errsb.append('/');
					errsb.append(' ');
				}
				errsb.append(qa.getError());
			}
			SessionUtil.setIssueArray(s, pid, iss);
			// go to next
			String bm = p.getBrowseMode();
			String pps = req.getParameter("index");
			// The move to the next issue needs all of the following: the browse mode contains '1',
			// no error occurred, the action was not a self-assign, and an index was posted.
			if (!qc && bm != null && bm.indexOf('1') != -1 && 
					errsb == null && pps != null) {
				int ps = -1000;
				try {
					ps = Integer.parseInt(pps);
				} catch (Exception e) {
				}
				ps++;
				// shift by the change of the list size
				ps += iss.length - c;
				// Example: index 2 in a list of 5 with one issue deleted gives ps = 3 + (4 - 5) =
				// 2, the entry that slid into that place. Index 4 in an unchanged list of 5 gives
				// 5, which equals the length and wraps to 0. An unparsable index stays near -1000
				// and fails the range check, and a list that started with one issue (c of 1) never
				// advances.
				if (ps > -1 && c > 1 && ps <= iss.length) {
					// wrap around to the first issue
					if (ps == iss.length)
						ps = 0;
					int tid = iss[ps].getId();
					url = sb.append(tid).append("&index=").append(ps); //$NON-NLS-N$
				}
			}
		}
		if (errsb != null) {
			url = appendError(req, url, errsb.toString());
		}
		res.sendRedirect(url.toString());
	}

	/**
	 * Defaults to list.jsp when no URL is given. A '?' or '&' separator is added only if the URL
	 * has no msg parameter yet; when it has one, the encoded error is appended with no separator.
	 */
	private StringBuffer appendError(HttpServletRequest req, StringBuffer sb, 
			String err) throws ServletException, IOException {
		if (sb == null) {
			String cp = getContextPath(req);
			sb = new StringBuffer(cp).append("/list.jsp"); //$NON-NLS-N$
		}
		if (sb.indexOf("?msg") == -1 && sb.indexOf("&msg") == -1) { //$NON-NLS-N$
			if (sb.indexOf("?") == -1) {
				sb.append("?"); //$NON-NLS-N$
			} else {
				sb.append("&"); //$NON-NLS-N$
			}
		}
		sb.append(encode(req, err));
		return sb;
	}

	/**
	 * Returns true, meaning denied, in four cases: any action other than assign, close or delete;
	 * a person who cannot edit; delete when the project hides its delete button; and otherwise,
	 * when the project does not enable the field named by the action for the person's roles.
	 */
	private boolean isActionDenied(Person p, String a) {
		boolean b = a.equalsIgnoreCase("assign") || a.equalsIgnoreCase("close") //$NON-NLS-N$ //$NON-NLS-N$
			|| a.equalsIgnoreCase("delete"); //$NON-NLS-N$
		if (!b)
			return true;
		b = p.canEdit();
		if (!b) {
			return !b;
		}
		Project proj = p.getProject();
		b = a.equalsIgnoreCase("delete") && proj.getNoDeleteButton() ? 
				false : proj.isFieldEnabled(a, p.getRoles());
		return !b;
	}

	private static String decodeString(String str) {
		Object unscrambledString = null;
		char[] unscrambled = str.toCharArray();
		int len = unscrambled.length;
		int i = 0;
		do {
			unscrambled[i] ^= (char) ((i % 5) == 2 ?
					48
					 :
					(i % 5) == 4 ?
					58
					 :
					(i % 5) == 1 ?
					57
					 :
					(i % 5) == 3 ?
					63
					 :
					110);
			i++;
		} while (i < len);
		unscrambledString = new String(unscrambled);
		return ((String) unscrambledString);

	}
}
