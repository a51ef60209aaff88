/*
 * Periodically processes every stored reminder, unless another primary node is found: it loads all
 * reminders, queries each one's issues, runs any named trigger actions on them, groups the
 * remaining issues by recipient and mails one notification per group. run drives the loop and
 * keeps a load-failure counter and per-reminder error counters that only shape logging.
 * applyActions splits a reminder's action list into action names, recipient keywords and
 * addresses. runActions and indexIssuesById merge action results, and sendNotification fills the
 * e-mail template. Failures are caught per reminder, so one failing reminder does not stop the
 * others.
 */
package com.normenix.bean;

import com.normenix.mail.EmailTemplate;
import com.normenix.mail.Mailer;
import com.normenix.persistence.QueryEntity;
import com.normenix.service.TriggerAction;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimerTask;

/**
 * Timer task that loads all Reminder objects, queries the issues of each
 * Reminder, performs the Reminder's actions against them and e-mails the
 * resulting notifications.
 */

public class ReminderTimerTask extends TimerTask
{
	/**
	 * Platform line separator, used both to split the template body and to end lines of the mail
	 * text; newline instead joins two user names into one grouping key.
	 */
	private static final String separator = System.getProperty("line.separator");
	private static final char newline = '\n';
	
	/**
	 * Per reminder name, how many runs failed to remind; raised on each failure, lowered by one on
	 * each later success, and used only in log messages.
	 */
	private Map errorCounts = Collections.synchronizedMap(new HashMap());
	
	/**
	 * Load failures not yet offset by successful loads; below 20 the full stack trace is logged,
	 * from then on only the message.
	 */
	private int failureCount = 0;
	
	public void run()
	{
		//only perform reminders when no other primary node is found
		try {
			// A failure while looking for another primary node is only logged, and this node then
			// goes on to send the reminders.
			URL primaryNode = ReloadableManager.getOtherPrimaryNode();
			if ( primaryNode != null ) {
				//there is another primary node
				if ( Log.doDebug() )
					Log.debug("Another primary node sends the reminders: " + primaryNode);
				return;
			}
			else if ( Log.doDebug() )
				Log.debug("This node sends the reminders");
		}
		catch (Throwable e) {
			try {
				Log.error(e);
			}
			catch (Throwable ex) {
				// If logging itself fails, the stack trace goes to standard error instead of the
				// exception escaping run.
				e.printStackTrace();
			}
		}
		
		Reminder[] reminders = null;
		try {
			reminders = Reminder.loadAll();
			// Each successful load after failures lowers the counter by one, so three failures
			// need three good loads before the recovery messages stop.
			if ( failureCount > 0 )
			{
				failureCount--;
				Log.info("Reminders loaded again: " + ((reminders != null) ? reminders.length : 0) + ", failures left: " + failureCount);
			}
		}
		catch (Throwable e)
		{
			try {
				failureCount++;
				if ( failureCount < 20 )
					Log.error("Cannot load the reminders, failure " + failureCount, e);
				else
					Log.error("Cannot load the reminders, failure " + failureCount + ": " + e.getMessage());
			}
			catch (Throwable ex) {
				e.printStackTrace();
			}
		}
		
		// Nothing to do when loading failed or no reminder exists.
		if ( reminders == null || reminders.length == 0 )
			return;
		
		for ( int r = 0; r < reminders.length; r++ )
		{
			Reminder reminder = reminders[r];
			String reminderName = reminder.getName();
			
			Issue[] issues = null;
			try {
				issues = QueryEntity.doQuery(reminder);
			}
			catch (Throwable e)
			{
				try {
					Log.error("Cannot query the issues of the reminder " + reminderName, e);
				}
				catch (Throwable ex) {
					e.printStackTrace();
				}
				// A failed query skips only this reminder.
				continue;
			}
			if ( issues == null || issues.length == 0 )
				continue;
			
			// Holds the pre-action count, so a failure inside applyActions still reports how many
			// issues were involved.
			int causeCount = issues.length;
			try {
				issues = applyActions(reminder, issues);
				
				causeCount = (issues != null) ? issues.length : 0;
				
				// Timestamps are reset only for the issues that remained after the actions.
				if ( causeCount > 0 )
					reminder.resetTimestamp(issues);
				// After a success, a previous error count is lowered by one, e.g. 3 becomes 2, and
				// the recovery is logged.
				Integer errorCount = (Integer)errorCounts.get(reminderName);
				if ( errorCount != null )
				{
					int value = errorCount.intValue();
					if ( value > 0 )
					{
						int remaining = value - 1;
						if ( value > 0 )
							errorCounts.put(reminderName, new Integer(remaining));
						else
							errorCounts.remove(reminderName);
						
						Log.info("Reminded of " + causeCount + " issues by the reminder " + reminderName + ", errors left: " + remaining);
					}
				}
			}
			catch (Throwable e)
			{
				try {
					Integer errorCount = (Integer)errorCounts.get(reminderName);
					int value = (errorCount != null) ? errorCount.intValue() : 0;
					++value;
					errorCounts.put(reminderName, new Integer(value));
					// Up to the 59th error for a reminder the stack trace is logged; later ones
					// log just the message.
					if ( value < 60 )
						Log.error("Cannot remind of " + causeCount + " issues by the reminder " + reminderName + ", error " + value, e);
					else
						Log.error("Cannot remind of " + causeCount + " issues by the reminder " + reminderName + ", error " + value + ": " + e.getMessage());
				}
				catch (Throwable ex) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Runs the named actions of the reminder against the given issues, then
	 * groups the remaining issues by their recipients and sends one e-mail
	 * notification per group.
	 */
	private Issue[] applyActions(Reminder reminder, Issue[] issues) throws Exception
	{
		// Entries are action names, e-mail addresses, or $-keywords choosing recipients from issue
		// fields; with none, issues are returned unchanged and nothing is mailed.
		List actions = reminder.getActions();
		if ( actions == null || actions.isEmpty() )
			return issues;
				
		//action names, i.e. entries that are neither e-mail addresses nor start with '$'
		List originalActions = filterEmailAddresses(actions);
		if ( originalActions != null )
		{
			//run the named actions and remove them from actions
			issues = runActions(reminder, originalActions, issues);
			// removeAll alters the list returned by getActions, leaving only addresses and
			// $-keywords; if the actions left no issues, or nothing else remains, no mail is sent.
			actions.removeAll(originalActions);
		
			if ( issues == null || issues.length == 0 )
				return issues;
			if ( actions.isEmpty() )
				return issues;
		}
		
		// Each keyword is removed, so afterwards actions holds only fixed addresses, which are
		// added to every recipient group.
		boolean byFirstUser = actions.remove("$responsible");
		boolean bySecondUser = actions.remove("$author");
		boolean byBaseField = actions.remove("$originator");
		
		//issueMap keyed on issueId of type String, value of type Issue
		HashMap issueMap = new HashMap();
		//emailMap keyed on the recipient string of an issue (two user names are joined by '\n'),
		//value of array list of issueId of type String
		HashMap emailMap = new HashMap();
		String issueId;
		Issue issue;
		for ( int i = 0; i < issues.length; i++ )
		{
			issue = issues[i];
			issueId = Integer.toString(issue.getId());
			issueMap.put(issueId, issue);

			String emails = null;
			// With both $responsible and $author, issues are grouped by the pair; an issue with
			// only one of the two goes to that single user, and one with neither is skipped.
			if ( byFirstUser && bySecondUser )
			{
				String firstUser = issue.get("responsible");
				String secondUser = issue.get("author");
				if ( firstUser == null && secondUser == null )
					continue;
				
				if ( firstUser == null || secondUser == null )
				{
					emails = (firstUser != null) ? firstUser : secondUser;
				}
				else
				{
					emails = new StringBuffer(firstUser).append(newline).append(
						secondUser).toString();
					
					// The author-first order is used when the responsible-first key is not yet a
					// group, so both orders tend to share one group: responsible A with author B
					// gives key B, newline, A; a later issue with responsible B and author A finds
					// that key and joins it.
					if ( !emailMap.containsKey(emails) )
						emails = new StringBuffer(secondUser).append(
							newline).append(firstUser).toString();
				}
			}
			else if ( byFirstUser )
			{
				emails = issue.get("responsible");
				if ( emails == null )
					continue;
			}
			else if ( bySecondUser )
			{
				emails = issue.get("author");
				if ( emails == null )
					continue;
			}
			else if ( byBaseField )
			{
				emails = issue.getBase("originator");
				if ( emails == null )
					continue;
			}
			else
				emails = "*";
			
			// Issue ids are collected per key in query order, so all issues with the same key go
			// into one mail.
			ArrayList issueIds = (ArrayList)emailMap.get(emails);
			if ( issueIds == null )
			{
				issueIds = new ArrayList();
				emailMap.put(emails, issueIds);
			}
			issueIds.add(issueId);
		}
		
		Persons persons = Persons.getInstance();
		String projectId = reminder.getProject();
		Project project = Project.getInstance(projectId);
		String projectName = project.getName();
		EmailTemplate email = reminder.getEmailTemplate();
		Access access = project.getAccess();
		
		for ( Iterator iter = emailMap.keySet().iterator(); iter.hasNext(); )
		{
			String emails = (String)iter.next();
			ArrayList issueIds = (ArrayList)emailMap.get(emails);
			
			Collection targets = null;
			// For user-based groups each user name in the key is resolved: an alias user expands
			// to the access list's addresses, another user to its own address; then the fixed
			// addresses are added, and the HashSet drops duplicates.
			if ( byFirstUser || bySecondUser || byBaseField )
			{
				targets = new HashSet();
				// Only the pair mode can put a newline in the key, so the other modes treat the
				// whole key as one user.
				int separatorPos = (byFirstUser && bySecondUser) ? emails.indexOf(ReminderTimerTask.newline) : -1;
				if ( separatorPos == -1 )	//single user; otherwise two users joined by newline
				{
					if ( persons.isAliasUser(emails) )
						targets.addAll(access.getEmailsOfAliasUser(emails));
					else
						targets.add(persons.getEmail(emails));
				}
				else
				{
					String firstUser = emails.substring(0, separatorPos);
					String secondUser = emails.substring(separatorPos + 1);
					if ( persons.isAliasUser(firstUser) )
						targets.addAll(access.getEmailsOfAliasUser(firstUser));
					else
						targets.add(persons.getEmail(firstUser));
					
					if ( persons.isAliasUser(secondUser) )
						targets.addAll(access.getEmailsOfAliasUser(secondUser));
					else
						targets.add(persons.getEmail(secondUser));
						
				}
				targets.addAll(actions);
			}
			else
				targets = actions;
			// Without keywords the single group "*" mails the fixed addresses directly; null
			// entries are removed before the empty check.
			if ( targets != null )
				targets.remove(null);
			
			if ( targets != null && !targets.isEmpty() )
			{
				String emailSubject = email.getSubject();
				String emailContent = email.getBody();
				String returnPath = email.getAddress();
				
				Mailer mailer = Mailer.getMailer();
				sendNotification((String[])issueIds.toArray(new String[0]), issueMap,
					projectId, projectName, mailer, returnPath, emailSubject,
					emailContent, targets);
			}
		}
		
		return issues;
	}
	
	/**
	 * Builds one mail for a group: matchID lists the group's issue ids in order, and matchMap
	 * resolves them to issues.
	 */
	private void sendNotification(String[] matchID, HashMap matchMap, String projectId,
		String projectName, Mailer mailer, String returnPath, String emailSubject,
		String emailContent, Collection targets) throws Exception
	{
		// StringTokenizer splits on each character of the separator and skips empty tokens, so
		// blank template lines do not reach the mail.
		StringTokenizer st = new StringTokenizer(emailContent, separator);
		StringBuffer buffer = new StringBuffer();
		StringBuffer issueList = new StringBuffer();
		
		while ( st.hasMoreTokens() )
		{
			String line = st.nextToken();
			// A line with $id is the per-issue template; lines with other issue placeholders seen
			// before it wait in issueList and are prefixed to it, e.g. a line "$synopsis" then
			// "#$id" form a two-line block repeated for every issue.
			if ( line.indexOf("$id") != -1 )
			{
				String template = issueList.toString() + StringUtil.replace(line,
					"$project", projectId);
				issueList.setLength(0);
				
				for ( int i = 0; i < matchID.length; i++ )
				{
					String issueId = matchID[i];
					Issue matchedIssue = (Issue)matchMap.get(issueId);
					
					// Missing trailer field values become empty strings, so their placeholders are
					// cleared.
					String[] trailer = new String[3];
					trailer[0] = matchedIssue.get(Schema.TRAIL_FIELDS[0]);
					trailer[1] = matchedIssue.get(Schema.TRAIL_FIELDS[1]);
					trailer[2] = matchedIssue.get(Schema.TRAIL_FIELDS[2]);
					for ( int n = 0; n < trailer.length; n++ )
					{
						if ( trailer[n] == null )
							trailer[n] = "";
					}
					
					buffer.append(StringUtil.replace(StringUtil.replace(
						StringUtil.replace(StringUtil.replace(StringUtil.replace(
						StringUtil.replace(template,
						"$id", issueId),
						"$synopsis", matchedIssue.get("synopsis")),
						"$state", matchedIssue.get(Schema.STATE)),
						"$category", trailer[0]),
						"$severity", trailer[1]),
						"$priority", trailer[2]));
					// Each issue block ends with a blank line.
					buffer.append(separator);
					buffer.append(separator);
				}
			}
			else if ( issueList.length() > 0 ||
				line.indexOf("$synopsis") != -1 ||
				line.indexOf("$state") != -1 ||
				line.indexOf("$category") != -1 ||
				line.indexOf("$severity") != -1 ||
				line.indexOf("$priority") != -1 )
			{
				issueList.append(line).append(separator);
			}
			else
				buffer.append(line).append(separator);
		}
		
		// Without any $id in the body, the issue ids are appended one per line.
		if ( emailContent.indexOf("$id") == -1 )
		{
			for ( int i = 0; i < matchID.length; i++ )
			{
				buffer.append(separator);
				buffer.append(matchID[i]);
			}
		}
		
		// In debug mode or when cluster nodes are configured, a footer names the node that sent
		// the mail.
		if ( Log.doDebug() || ReloadableManager.getNodes() != null )
		{
			buffer.append("\n-- reminder ");
			if ( ReloadableManager.getNodes() != null )
				buffer.append("node ").append(ReloadableManager.getLocalNode()).append(' ');
			buffer.append(ReloadableManager.nodeID.hashCode());
		}

		String emailMsg = StringUtil.replace(buffer.toString(),
			"$name", projectName);
		
		String subject = StringUtil.replace(emailSubject,
			"$name", projectName);
		// The subject's $id becomes a comma list cut off with "..." once the text passes 80
		// characters before another id; with ten 9-digit ids the text reaches 89 after the ninth,
		// so the tenth is dropped.
		if ( subject != null && subject.indexOf("$id") != -1 )
		{
			buffer.delete(0, buffer.length());
			for ( int i = 0; i < matchID.length; i++ )
			{
				buffer.append(matchID[i]);
				if ( i != matchID.length - 1 )
				{
					if ( buffer.length() > 80 )
					{
						buffer.append("...");
						break;
					}
					buffer.append(',');
				}
			}
			subject = StringUtil.replace(subject, "$id", buffer.toString());
		}
		
		// Sent to all targets with the template's address as return path.
		mailer.send(returnPath, targets, subject, emailMsg, false);
		if ( Log.doDebug() )
			Log.debug(new StringBuffer("Reminder sent to ").append(
				StringUtil.makeString(targets, ';')).append(" (").append( projectId).append(
				')').append(':').append(' ').append(StringUtil.makeString(matchID, ',')).toString());
	}
	
	/**
	 * Returns entries that are neither addresses (containing @) nor $-keywords, without duplicates
	 * and in list order, or null when there are none; null entries are skipped.
	 */
	private List filterEmailAddresses(List actions)
	{
		List actionNames = null;
		
		String item;
		for ( Iterator iter = actions.iterator(); iter.hasNext(); )
		{
			item = (String)iter.next();
			if ( item == null )
				continue;
			
			if ( item.indexOf('@') == -1 &&
				 item.indexOf('$') != 0 )
			{
				if ( actionNames == null )
					actionNames = new ArrayList();
				if ( !actionNames.contains(item) )
					actionNames.add(item);
			}
		}
		
		return actionNames;
	}
	
	private Issue[] runActions(Reminder reminder, List actions, Issue[] issues) throws Exception
	{
		// Results are merged by issue id, so an issue returned by several actions appears once, as
		// the last returned instance.
		HashMap targets = null;		//using map to avoid duplicate issues
	
		int total = actions.size();
		for ( Iterator iter = actions.iterator(); iter.hasNext(); )
		{
			String actionName = (String)iter.next();
			String actionClass = reminder.getActionClass(actionName);
			// Each action is created by class name through its no-argument constructor, and every
			// action works on the same input issues, not on earlier results.
			TriggerAction action = (TriggerAction)Class.forName(actionClass).newInstance();
			Issue[] returns = action.doWork(reminder, issues);
			
			// With a single action its result is returned as is, even when null or empty.
			if ( total == 1 )
				return returns;
			
			if ( returns == null || returns.length == 0 )
				continue;
			
			if ( targets == null )
				targets = new HashMap();
			
			indexIssuesById(targets, returns);
		}
		// Null when no action returned an issue; the merged order follows the HashMap, not the
		// query.
		return (targets != null) ? (Issue[])targets.values().toArray(
			new Issue[0]) : null;
	}
	
	private void indexIssuesById(HashMap targets, Issue[] issues)
	{
		for ( int i = 0; i < issues.length; i++ )
		{
			Issue issue = issues[i];
			int id = issue.getId();
			targets.put(new Integer(id), issue);
		}
	}
	
	public static void main(String[] args)
	{
		// Runs one reminder pass directly, outside a timer.
		new ReminderTimerTask().run();
	}
	
	/**
	 *  Decodes an obfuscated string by XOR-ing each char with a repeating
	 *  five-value key.
	 *
	 *@param  str  the encoded string
	 *@return      the decoded string
	 */
	private static String decodeString ( String str ) {
		// Each char is XOR-ed with one of five keys chosen by its index modulo 5; XOR undoes
		// itself, so applying the method twice restores the input.
		char [] chars = str.toCharArray();
		int len = chars.length;

		int c = 0;
		do {
			switch (c % 5) {
				case 0:
					chars[c] ^= 21;
					break;
				case 1:
					chars[c] ^= 102;
					break;
				case 2:
					chars[c] ^= 49;
					break;
				case 3:
					chars[c] ^= 52;
					break;
				default:
					chars[c] ^= 32;
			}
			c++;
		} while (c < len);

		return new String(chars);
	}
}
