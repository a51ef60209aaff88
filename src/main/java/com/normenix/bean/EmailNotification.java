/*
 * Builds and sends the notification mails for an issue, or for a batch of issues given by id,
 * filling the project's mail templates with issue data. The issue constructor gathers the extra
 * addresses (trigger rules, linked issues, additional responsibles) up front. send() then decides
 * whether any recipient can exist and hands the instance to a new thread via
 * EmailNotificationTask. The per-issue path groups the addresses by recipient group in
 * buildRecipientMap, and sendIssueEmails renders one mail per group, hiding fields that group may
 * not see. The static package accessors at the end expose the captured state and both send
 * routines to other package classes.
 */
package com.normenix.bean;

import com.normenix.mail.ByteArrayDataSource;
import com.normenix.mail.EmailAddress;
import com.normenix.mail.EmailTemplate;
import com.normenix.mail.MailException;
import com.normenix.mail.Mailer;
import com.normenix.persistence.DBException;
import com.normenix.util.DateFormater;
import com.normenix.util.DateTime;
import com.normenix.util.Field;
import com.normenix.util.InfoException;
import com.normenix.util.Label;
import com.normenix.util.StringUtil;
import com.normenix.util.SystemProperties;
import com.normenix.util.ThreadUtil;
import com.normenix.util.URLEncoder;
import com.normenix.util.log.Log;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.activation.DataSource;

public class EmailNotification {

    protected final static String SHARED_TAG = "$";
    private final static String SUBJECT_TAG = "$synopsis";
    private final static String BODY_TAG = "$detail";
    private final static String NAME_TAG = "$name";
    private final static String ID_TAG = "$project";
    private final static String RECEIPT_TAG = "$id";
    private final static String STATE_TAG = "$state";
    private final static String ROLE_TAG = "$role";
    private final static String AUTHOR_TAG = "$author";
    private final static String CREATOR_TAG = "$originator";
    private final static String EDITOR_TAG = "$editor";
    private final static String RESPONSIBLE_TAG = "$responsible";
    private final static String DATE_TAG = "$date";
    private final static String SIGNATURE_TAG = "$signature";
    private final static String HEADING_TAG = "$heading";
    private final static String RESPONSE_TAG = "$response";
    private final static String VERSION_TAG = "$version";
    private final static String HISTORY_TAG = "$trail";
    private final static String FIELD_TAG = "$field_";
    private final static String TRAIL_TAG = "$audit_";
    private final static String LINK_TAG = "$receipt";
    private final static String NOTE_TAG = "$note";
    /**
     * Read once when the class loads, so enabling or disabling the mailer later has no effect on
     * this class until it is reloaded.
     */
    private final static boolean mailerDisabled =
	Mailer.getMailer().isDisabled();

    private Issue issue;
    private Set recipients;
    private String projectId;
    private Set ccAddresses = null;
    private String note;
    private Set triggeredEmails;
    private Set linkedEmails;
    private Set responsibleEmails;

    /**
     * Each switch is read once at class load from system properties and defaults to false;
     * notifyAuthor lets the editor or mail sender get a copy, useGroups splits recipients by their
     * group so each group gets its own field visibility, and systemUsersOnly drops external
     * addresses that do not map to a system user.
     */
    private static boolean notifyAuthor =
	SystemProperties.getPropertyAsBoolean
	("mail.notify.author", false);
    private static boolean useGroups =
	SystemProperties.getPropertyAsBoolean
	("mail.by.group", false);
    private static boolean systemUsersOnly =
	SystemProperties.getPropertyAsBoolean
	("mail.users.only", false);
    /**
     * Used both as the delimiter set when splitting template bodies and as the separator when
     * rebuilding them, so the body is parsed and reassembled with the same line ending.
     */
    private static final String lineSeparator =
	System.getProperty("line.separator");

    /**
     * When the mailer is disabled all fields stay null and nothing is computed.
     */
    public EmailNotification(Issue issue) {

	if (!mailerDisabled) {
	    this.issue = issue;

	    Project project = issue.getProject();
	    String originator = issue.getOriginalAuthor();
	    Set group = Group.getGroup(project, originator);
	    // Trigger rules are matched on the project, the originator's group, the originator, the
	    // responsible, the assignment field, the state and the three trail fields, so every value
	    // a rule can test is passed here.
	    triggeredEmails =
		EmailTrigger.getEmails(project.getId(),
		group,
		originator,
		issue.get("responsible"),
		issue.get(project.getAssignment().getFieldName()),
		issue.get(Schema.STATE),
		issue.get(Schema.TRAIL_FIELDS[0]),
		issue.get(Schema.TRAIL_FIELDS[1]),
		issue.get(Schema.TRAIL_FIELDS[2]));

	    Trail[] trailArray = issue.getTrailArray();
	    // Linked-issue addresses are gathered only when the issue has exactly one trail entry.
	    if (trailArray.length == 1) {
		linkedEmails = collectLinkedEmails(issue);
	    }

	    responsibleEmails = collectAdditionalResponsibles(issue);
	}
    }

    public EmailNotification(Set recipients,
			     String projectId,
			     String ccAddress,
			     String note) {

	// With a null ccAddress the fields stay unset, just as when the mailer is disabled.
	if (!mailerDisabled && ccAddress != null) {
	    this.recipients = recipients;
	    this.projectId = projectId;
	    // The single address is wrapped in a new mutable set, which matters because
	    // sendNotification removes excluded addresses from it in place.
	    this.ccAddresses = new HashSet(1);
	    ccAddresses.add(ccAddress);
	    this.note = note;
	}
    }

    public EmailNotification(Set recipients,
			     String projectId,
			     Set ccAddresses,
			     String note)
    {
	if (!mailerDisabled) {
	    this.recipients = recipients;
	    this.projectId = projectId;
	    // The caller's set is kept as is, so the removals in sendNotification also change the
	    // caller's set.
	    this.ccAddresses = ccAddresses;
	    this.note = note;
	}
    }

    public void send() {
	if (mailerDisabled)
	    return;

	// A thread is started when any source of recipients may exist; a null issue (the batch
	// constructors) always passes, while the remaining tests mirror the sources read by
	// buildRecipientMap: the responsible unless it is also the last editor, the last trail's cc
	// value, the issue cc list, and the "bcc" and "to" values.
	if (issue == null || issue.isEmailSubmitted() ||
	    notifyAuthor ||
	    (triggeredEmails != null && !triggeredEmails.isEmpty()) ||
	    (linkedEmails != null && !linkedEmails.isEmpty()) ||
	    (responsibleEmails != null && !responsibleEmails.isEmpty()) ||
	    (issue.get("responsible")
	     != null &&
	     !issue.getNoEmailToResponsible("responsible")
	     && !issue.getLastTrail().
	     get("author").
	     equals(issue.get("responsible"))) ||
	    (!issue.getNoEmailToCC() &&
	     issue.getLastTrail().get("cc") != null) ||
	    (issue.getCC() != null && issue.getCC().length != 0) ||
	    (issue.getBaseOrDefault("bcc") != null) ||
	    (issue.getBaseOrDefault("to") != null))
	{
	    ThreadUtil.startNewThread(new EmailNotificationTask(this));
	} else {
	    if (Log.doDebug()) {
		Log.debug(new StringBuffer("No notification for issue ").append(issue.getId()).append(", state: ").append(issue.get("state"))
			  .toString());
	    }
	}
    }

    /**
     * Returns null, not an empty set, when no linked issue yields an address.
     */
    private Set collectLinkedEmails(Issue i) {
	Project p = i.getProject();
	String[] fields = p.getFields();
	Set emails = null;
	Project op;
	String emailField;
	String v;
	boolean isObjectField;

	for (int n = fields.length, j = 0; j < n; j++) {
	    Field f = p.getField(fields[j]);

	    isObjectField = f.isObjectField();
	    // Only object fields point to another project whose issues can carry an email value.
	    if (!isObjectField)
		continue;
	    op = Project.getInstance(f.getObjectId());

	    // only the first three fields of the linked project are checked for an email field
	    emailField = null;
	    for (int m = 0; m < 3; m++) {
		String fieldName = FieldID.getName(m);
		Field field = op.getField(fieldName);
		if (field.isEmailField()) {
		    emailField = fieldName;
		    break;
		}
	    }
	    if (emailField == null)
		continue;
		
	    Map map = i.getLinks(fields[j]);
	    // Fields with more than three links are skipped entirely, as are fields with none.
	    if (map == null || map.isEmpty() || map.size() > 3)
		continue;

	    for (Iterator it = map.keySet().iterator(); it.hasNext();) {
		Integer linkedIssueId = (Integer) it.next();
		Issue linkedIssue = (Issue) map.get(linkedIssueId);
		// A linked issue with id 0 is treated as not yet loaded and is loaded by the map key; a
		// load failure is logged and that link is skipped rather than aborting the scan.
		if (linkedIssue != null && linkedIssue.getId() == 0) {
		    try {
			linkedIssue.load(linkedIssueId.intValue());
		    } catch (Exception e) {
			linkedIssue = null;
			Log.warn(e.getMessage());
		    }
		}
		if (linkedIssue == null)
		    continue;

		v = linkedIssue.get(emailField);
		if (v != null) {
		    if (emails == null)
			emails = new HashSet();
		    emails.add(v);
		}
	    }
	}
	return emails;
    }

    /**
     * Returns null when the project has no additional responsible fields or every value is empty,
     * excluded by the issue, or equal to the last editor.
     */
    private Set collectAdditionalResponsibles(Issue i) {
	Set emails = null;
	Project p = i.getProject();
	String[] fields = p.getAdditionalResponsibleFields();
	if (fields == null || fields.length <= 0)
	    return emails;

	String v;
	String a;
	String[] array;
	Trail lastTrail = i.getLastTrail();
	String lastAuthor = lastTrail.get("author");

	for (int n = fields.length, j = 0; j < n; j++) {
	    v = i.get(fields[j]);
	    if (v == null || i.getNoEmailToResponsible(fields[j]))
		continue;
	    // One field may hold several users; each is added separately, and the last editor is
	    // skipped so people are not told about their own change.
	    array = StringUtil.makeArray(v);
	    for (int m = 0; m < array.length; m++) {
		a = array[m];
		if (a.equals(lastAuthor))
		    continue;
		if (emails == null)
		    emails = new HashSet(3);
		emails.add(a);
	    }
	}
	return emails;
    }

    /**
     * Mails a summary of several issues, whose ids make up recipients, to the addresses in
     * ccAddresses using the project's regular email template.
     */
    private void sendNotification(Set recipients,
				  String projectId,
				  Set ccAddresses,
				  String note) {
	try {
	    Project project = Project.getInstance(projectId);
	    EmailTemplate template = project.getEmailTemplate();
	    EmailAddress pe = project.getProjectEmail();

	    // Excluded addresses are removed from the set itself, so the set later passed to the
	    // mailer and the one logged on failure are both the filtered set.
	    for (Iterator it = ccAddresses.iterator(); it.hasNext();) {
		String ma = (String) it.next();

		if (isExcludedAddress(ma, pe)) {
		    it.remove();
		}
	    }
	    if (ccAddresses.isEmpty()) {
		if (Log.doDebug()) {
		    Log.debug("No address left for the notification");
		}
		return;
	    }

	    // the mail of one issue has the tags of the issue filled as in its issue mails
	    Issue one = recipients.size() != 1 ? null
		: Issue.load(project, Integer.parseInt(recipients.iterator().next().toString()));

	    String subject = template.getSubject();
	    subject = fillIssueTags(subject, one, project);
	    // Tags that cannot describe a batch are blanked, except $editor, which carries the note;
	    // fillIssueTags ran first, so for a single issue these tags are already filled and these
	    // calls find nothing.
	    subject = StringUtil.replace(subject, "$synopsis",
		"");
	    subject = StringUtil.replace(subject, "$name",
		project.getName());
	    subject = StringUtil.replace(subject, "$project",
		projectId);
	    subject = StringUtil.replace(subject, "$state",
		"");
	    subject = StringUtil.replace(subject, "$author",
		"");
	    subject = StringUtil.replace(subject, "$originator",
		"");
	    subject = StringUtil.replace(subject, "$editor",
		note);
	    subject = StringUtil.replace(subject, "$responsible",
		"");
	    subject = StringUtil.replace(subject, "$category",
		"");
	    subject = StringUtil.replace(subject, "$severity",
		"");
	    subject = StringUtil.replace(subject, "$priority",
		"");
	    subject = StringUtil.replace(subject, "$date",
		"");

	    // Counts down from the highest custom field and stops as soon as no "$field_" text
	    // remains, so subjects without field tags skip most lookups.
	    for (int i = Schema.CUSTOM_FIELDS - 1;
		 i >= 0 && subject != null &&
		 subject.contains("$field_"); i--)
	    {
		String fieldId = new StringBuffer().append("$").
		    append(FieldID.getName(i)).toString();
		subject = StringUtil.replace(subject, fieldId, "");
	    }

	    StringBuffer buffer = new StringBuffer();
	    // Joins the issue ids in iteration order, e.g. ids 12 and 15 give "12,15" for $id; the
	    // trailing comma is removed after the loop.
	    for (Iterator it = recipients.iterator(); it.hasNext();) {
		String email = (String) it.next();
		buffer.append(email);
		buffer.append(',');
	    }
	    buffer.deleteCharAt(buffer.length() - 1);
	    subject = StringUtil.replace(subject, "$id",
		buffer.toString());

	    String body = template.getBody();
	    body = fillIssueTags(body, one, project);

	    // StringTokenizer treats every character of the separator as a delimiter and skips empty
	    // tokens, so blank lines in the template vanish from the batch body.
	    StringTokenizer st = new StringTokenizer(body, lineSeparator);
	    buffer = new StringBuffer();
	    while (st.hasMoreTokens()) {
		String token = st.nextToken();
		// A line holding any per-issue tag that was not filled is dropped whole, since one value
		// cannot describe several issues.
		if (containsTemplateTag(token))
		    continue;
		else if (token.indexOf("$id") != -1) {
		    String t = StringUtil.replace(token, "$project",
					 projectId);
		    t = StringUtil.replace(t, "$receipt",
					 "");
		    for (Iterator it = recipients.iterator(); it.hasNext();) {
			String recipient = (String) it.next();
			buffer.append(StringUtil.
				      replace(t, "$id",
				      recipient));
			buffer.append(lineSeparator);
		    }
		}
		else {
		    buffer.append(token).append(lineSeparator);
		}
	    }
	    body = buffer.toString();
	    body = StringUtil.replace(body, "$name", project.getName());
	    body = StringUtil.replace(body, "$editor", note);

	    Mailer mailer = Mailer.getMailer();
	    mailer.send(template.getAddress(),
			ccAddresses,
			subject, body, false);

	} catch (MailException e) {
	    // Mail failures are logged with the target addresses joined by ';', while load failures
	    // are logged with the issue ids.
	    Log.error(StringUtil.makeString(ccAddresses, ';'), e);
	} catch (DBException | InfoException e) {
	    Log.error("Cannot send the notification of the issues " + recipients, e);
	}
    }

    /**
     * Reports whether a body line mentions a per-issue tag, which sendNotification then drops;
     * $field_N is checked from CUSTOM_FIELDS-1 down to 0 and $audit_N from CUSTOM_AUDIT_FIELDS
     * down to 1, matching the ranges filled in sendIssueEmails.
     */
    private boolean containsTemplateTag(String t) {
	if (t.indexOf("$synopsis") != -1 ||
	    t.indexOf("$detail") != -1 ||
	    t.indexOf("$state") != -1 ||
	    t.indexOf("$role") != -1 ||
	    t.indexOf("$author") != -1 ||
	    t.indexOf("$originator") != -1 ||
	    t.indexOf("$responsible") != -1 ||
	    t.indexOf("$category") != -1 ||
	    t.indexOf("$severity") != -1 ||
	    t.indexOf("$priority") != -1 ||
	    t.indexOf("$date") != -1 ||
	    t.indexOf("$signature") != -1 ||
	    t.indexOf("$response") != -1)
	{
	    return true;
	}
	// One buffer is reused for every tag name and reset after each check instead of building a new
	// string each time.
	StringBuffer buffer = new StringBuffer(10);
	for (int i = Schema.CUSTOM_FIELDS - 1; i >= 0; i--) {
	    buffer.append('$').append("field_").append(i);
	    if (t.indexOf(buffer.toString()) != -1)
		return true;
	    buffer.setLength(0);
	}
	for (int i = Schema.CUSTOM_AUDIT_FIELDS; i >= 1; i--) {
	    buffer.append('$').append("audit_").
		append(i);
	    if (t.indexOf(buffer.toString()) != -1)
		return true;
	    buffer.setLength(0);
	}
	return false;
    }

    /** The project, and the tags of one issue (if given) with its values as in the issue mails. */
    private String fillIssueTags(String text, Issue issue, Project project) {
	// $project is filled even without an issue, so batch mails always get the project id.
	text = StringUtil.replace(text, "$project", project.getId());
	if (issue == null)
	    return text;
	Access access = project.getAccess();
	// The original author's full name fills both $author and $originator.
	String author = access.getFullname(issue.getOriginalAuthor());
	text = StringUtil.replace(text, "$synopsis", issue.get("synopsis"));
	text = StringUtil.replace(text, "$state", issue.get(Schema.STATE));
	text = StringUtil.replace(text, "$author", author);
	text = StringUtil.replace(text, "$originator", author);
	text = StringUtil.replace(text, "$responsible", access.getFullname(issue.get("responsible")));
	return StringUtil.replace(text, "$detail", issue.get("detail"));
    }

    /**
     * Sends one mail per recipient group: addresses are grouped by buildRecipientMap, groups not
     * in the issue's restricted list are skipped, and for each group every tag is filled or
     * blanked according to which fields that group may see.
     */
    private void sendIssueEmails(Issue issue,
				 Project project,
				 Set normalEmails,
				 Set linkedEmails,
				 Set responsibleEmails) {
	String pid = project.getId();
	Access access = project.getAccess();
	Trail lastTrail = issue.getLastTrail();
	String lastAuthor = lastTrail.get("author");
	String originalAuthor = issue.getOriginalAuthor();
	String responsible = issue.get("responsible");

	// Display names and the role list are resolved once, outside the group loop, because they do
	// not depend on the group.
	final String lastAuthorDisplay = access.getFullname(lastAuthor);
	final String authorDisplay = access.getFullname(originalAuthor);
	final String roleList = access.getBaseRoleList(originalAuthor);
	final String responsibleDisplay = access.getFullname(responsible);

	String[] trail = new String[] {
		issue.get(Schema.TRAIL_FIELDS[0]),
		issue.get(Schema.TRAIL_FIELDS[1]),
		issue.get(Schema.TRAIL_FIELDS[2])
	};
	for (int i = 0; i < trail.length; i++) {
	    // Null trail values become empty strings so the later replace calls always get a real
	    // value.
	    if (trail[i] == null) {
		trail[i] = "";
	    }
	}

	final String localTime = new DateTime().localTime();
	final String receiptNumber = Integer.toString(issue.getId());
	String filterList[] = issue.getRestrictedEmailGroups();
	Map recipients =
	    buildRecipientMap(project, issue, normalEmails, linkedEmails,
			      responsibleEmails, lastAuthor, responsible);

	boolean allEmpty = true;
	for (Iterator it = recipients.keySet().iterator(); it.hasNext();) {
	    Set group = (Set) it.next();

	    // Groups with no address at all are skipped without a mail; allEmpty stays true only when
	    // every matching group had empty slots.
	    if (matchesAnyGroup(group, filterList)) {
		Set[] addresses = (Set[]) recipients.get(group);
		Set toEmails = addresses[0];
		Set ccEmails = addresses[1];
		Set baseEmails = addresses[2];

		if ((toEmails != null && !toEmails.isEmpty()) ||
		    (ccEmails != null && !ccEmails.isEmpty()) ||
		    (baseEmails != null && !baseEmails.isEmpty()))
		{
		    allEmpty = false;
		} else {
		    continue;
		}

		boolean lastAuthorIsAlias = false;
		if (group != null) {
		    // The "$alias" marker that addRecipient places in a group is removed here so it does
		    // not affect field visibility; it selects the acknowledgement template, and if the
		    // group held only the marker it becomes null.
		    if (lastAuthorIsAlias =
			group.remove("$alias"))
		    {
			lastAuthorIsAlias = true;
			if (group.isEmpty()) 
			    group = null;
		    }
		}

		EmailTemplate template;
		if (lastAuthorIsAlias) {
		    template = project.getAckTemplate();
		} else {
		    template = project.getEmailTemplate();
		}
		String subject = template.getSubject();
		String body = template.getBody();
		// These flags are taken from the raw template body before any replacement, so they reflect
		// what the template itself asks for.
		boolean replaceResponseTag =
		    body.indexOf("$response") != -1;
		boolean replaceVersionTag =
		    body.indexOf("$version") != -1;
		boolean replaceHistoryTag =
		    body.indexOf("$detail") != -1;

		if (!project.isFieldEnabled("synopsis",
					    group))
		{
		    subject = StringUtil.replace(subject, "$synopsis", "");
		} else {
		    subject = StringUtil.replace(subject, "$synopsis",
			issue.get("synopsis"));
		}
		// Subject field tags take the stored base value, whereas body field tags take the display
		// form or the object text; hidden fields are blanked instead of left as tag text.
		for (int i = Schema.CUSTOM_FIELDS - 1; 
		     i >= 0 &&
			 subject != null &&
			 subject.contains("$field_"); 
		     i--)
		{
		    String name = FieldID.getName(i);
		    String fieldId = new StringBuffer().append("$").
			append(name).toString();
		    if(project.isFieldEnabled(name, group)){
			subject = StringUtil.replace
			    (subject, fieldId, issue.getBase(name));
		    } else {
			subject = StringUtil.replace
			    (subject, fieldId, "");
		    }
		}
		subject = StringUtil.replace(subject, "$name",
		    project.getName());
		subject = StringUtil.replace(subject, "$project",
		    pid);
		subject = StringUtil.replace(subject, "$id",
		    receiptNumber);
		if (project.
		    isFieldEnabled(Schema.STATE, group)) {
		    subject = StringUtil.
			replace(subject, "$state",
			issue.get(Schema.STATE));
		} else {
		    subject = StringUtil.
			replace(subject, "$state", "");
		}
		// $role is filled only when both the originator and the originator group are visible to
		// this group.
		if (!project.isFieldEnabled("originator",
					    group)) {
		    subject =
			StringUtil.replace(subject, "$role", "");
		} else if (project.
			   isFieldEnabled("originator_group", group)) {
		    subject = StringUtil.
			replace(subject, "$role",
			roleList);
		} else {
		    subject =
			StringUtil.replace(subject, "$role", "");
		}
		if (project.
		    isFieldEnabled("originator", group))
		{
		    subject = StringUtil.replace(subject, "$author", authorDisplay);
		    subject = StringUtil.replace(subject, "$originator", authorDisplay);
		} else {
		    subject = StringUtil.replace(subject, "$author", "");
		    subject = StringUtil.replace(subject, "$originator", "");
		}
		if (project.
		    isFieldEnabled("editor", group)) {
		    subject = StringUtil.replace(subject, "$editor", lastAuthorDisplay);
		} else {
		    subject = StringUtil.replace(subject, "$editor", "");
		}
		if (project.
		    isFieldEnabled("responsible", group))
		{
		    if (responsibleDisplay != null) {
			subject = StringUtil.replace(subject, "$responsible",
			    responsibleDisplay);
		    } else {
			subject =
			    StringUtil.replace(subject, "$responsible", "");
		    }
		} else {
		    subject =
			StringUtil.replace(subject, "$responsible", "");
		}
		// $category, $severity and $priority map to the first, second and third trail fields, the
		// same order used for the trail array above.
		if (project.
		    isFieldEnabled(Schema.TRAIL_FIELDS[0], group)) {
		    subject = StringUtil.
			replace(subject, "$category",
			trail[0]);
		} else {
		    subject =
			StringUtil.replace(subject, "$category", "");
		}
		if (project.
		    isFieldEnabled(Schema.TRAIL_FIELDS[1], group)) {
		    subject = StringUtil.
			replace(subject, "$severity",
			trail[1]);
		} else {
		    subject =
			StringUtil.replace(subject, "$severity", "");
		}
		if (project.
		    isFieldEnabled(Schema.TRAIL_FIELDS[2], group)) {
		    subject = StringUtil.
			replace(subject, "$priority",
			trail[2]);
		} else {
		    subject =
			StringUtil.replace(subject, "$priority", "");
		}
		subject = StringUtil.replace(subject, "$date",
		    localTime);

		// The receipt is URL-encoded because $receipt is meant for use inside a link.
		if (body.indexOf("$receipt") != -1) {
		    body = StringUtil.
			replace(body, "$receipt",
			URLEncoder.encode(issue.getReceipt()));
		}
		if (!project.isFieldEnabled("synopsis",
					    group)) {
		    body = StringUtil.
			replace(body, "$synopsis", "");
		} else {
		    body = StringUtil.
			replace(body, "$synopsis",
			issue.get("synopsis"));
		}
		body = StringUtil.replace(body, "$name",
		    project.getName());
		body = StringUtil.replace(body, "$project",
		    pid);
		body = StringUtil.replace(body, "$id",
		    receiptNumber);

		if (project.
		    isFieldEnabled(Schema.STATE, group)) {
		    body = StringUtil.
			replace(body, "$state",
				issue.get(Schema.STATE));
		} else {
		    body = StringUtil.
			replace(body, "$state", "");
		}
		if (!project.isFieldEnabled("originator",
					    group)) {
		    body =
			StringUtil.replace(body, "$role", "");
		} else if (project.
			   isFieldEnabled("originator_group", group)) {
		    body = StringUtil.
			replace(body, "$role",
			roleList);
		} else {
		    body =
			StringUtil.replace(body, "$role", "");
		}
		if (project.
		    isFieldEnabled("originator", group))
		{
		    body = StringUtil.replace(body, "$author",
			authorDisplay);
		    body = StringUtil.replace(body, "$originator",
			authorDisplay);
		} else {
		    body =
			StringUtil.replace(body, "$author", "");
		    body = StringUtil.replace(body, "$originator", "");
		}
		if (project.
		    isFieldEnabled("editor", group)) {
		    body = StringUtil.
			replace(body, "$editor", lastAuthorDisplay);
		} else {
		    body =
			StringUtil.replace(body, "$editor", "");
		}
		if (project.
		    isFieldEnabled("responsible", group)) {
		    if (responsibleDisplay != null) {
			body =
			    StringUtil.replace(body, "$responsible",
			    responsibleDisplay);
		    } else {
			body = StringUtil.replace(body, "$responsible", "");
		    }
		} else {
		    body = StringUtil.replace(body, "$responsible", "");
		}
		if (project.
		    isFieldEnabled(Schema.TRAIL_FIELDS[0],
				   group)) {
		    body = StringUtil.
			replace(body, "$category", trail[0]);
		}
		else {
		    body =
			StringUtil.replace(body, "$category", "");
		}
		if (project.
		    isFieldEnabled(Schema.TRAIL_FIELDS[1],
				   group)) {
		    body = StringUtil.
			replace(body, "$severity", trail[1]);
		}
		else {
		    body =
			StringUtil.replace(body, "$severity", "");
		}
		if (project.
		    isFieldEnabled(Schema.TRAIL_FIELDS[2],
				   group)) {
		    body = StringUtil.
			replace(body, "$priority", trail[2]);
		}
		else {
		    body =
			StringUtil.replace(body, "$priority", "");
		}
		if (issue.getSignature() != null) {
		    body = StringUtil.replace(body, "$signature",
			issue.getSignature());
		}
		else {
		    body = StringUtil.replace(body, "$signature", "");
		}
		body = StringUtil.replace(body, "$date",
		    localTime);
		
		// Object fields are rendered for the recipient group through getObjectField; other fields
		// use their display form, and a null result becomes an empty string.
		for (int i = Schema.CUSTOM_FIELDS - 1; i >= 0 &&
			 body != null &&
			 body.contains("$field_"); i--)
		{
		    String name = FieldID.getName(i);
		    String fieldId = new StringBuffer().append("$").
			append(name).toString();
		    String fieldContent = null;
		    if(project.isFieldEnabled(name, group)){
			if (project.getField(name).isObjectField()) {
			    fieldContent = issue.getObjectField(group, name);
			} else {
			    fieldContent = issue.getDisplay(name);
			}
		    }
		    if (fieldContent == null) {
			fieldContent = "";
		    }
		    body = StringUtil.
			replace(body, fieldId, fieldContent);
		}

		// Audit tags take their values from the last trail only, which holds the latest change.
		for (int i = Schema.CUSTOM_AUDIT_FIELDS; i >= 1 &&
			 body != null &&
			 body.contains("$audit_"); i--)
		{
		    String fieldId =
			new StringBuffer().append("audit_").
			append(i).toString();
		    String fieldName = null;
		    if(project.isFieldEnabled(fieldId, group))
			fieldName = lastTrail.getDisplay(fieldId);
		    if (fieldName == null) {
			fieldName = "";
		    }
		    body = StringUtil.
			replace(body, new StringBuffer().append("$").
			append(fieldId).toString(), fieldName);
		}
		body = StringUtil.
		    replace(body, "$heading", EmailedIssue.heading);
		
		Trail[] trailArray = issue.getTrailArray();
		if (replaceVersionTag) {
		    // $version is filled from the detail of the first trail entry.
		    body = StringUtil.replace(body, "$version",
			trailArray[0].get("detail"));
		}
		if (replaceHistoryTag) {
		    // With more than one trail entry $detail gets the current detail; with a single entry
		    // it is blanked if $version is also in the template and filled otherwise.
		    if (trailArray.length != 1) {
			body =
			    StringUtil.replace(body, "$detail",
			    issue.get("detail"));
		    } else if (replaceVersionTag) {
			body =
			    StringUtil.replace(body, "$detail", "");
		    } else {
			body =
			    StringUtil.replace(body, "$detail",
			    issue.get("detail"));
		    }
		}
		if (replaceResponseTag) {
		    int len = trailArray.length;
		    // A history is built only when earlier versions exist; with one trail entry $response
		    // is blanked.
		    if (len > 1) {
			Label label = Label.getInstance();
			StringBuffer buffer = new StringBuffer();
			// If the template has no $detail tag, the current detail is placed before the history
			// so it still appears once.
			if (!replaceHistoryTag) {
			    buffer.append(issue.get("detail"));
			    buffer.append(lineSeparator);
			}

			buffer.append(lineSeparator).
			    append("----- ");
			buffer.append(label.get("mail.history"));
			buffer.append(" -----").
			    append(lineSeparator);
			// Lists earlier versions newest first and leaves out the last entry; e.g. with three
			// entries it writes version 2, then version 1, each with author, date, detail and any
			// visible non-null audit fields.
			for (int i = trailArray.length - 2; i >= 0; i--) {
			    Trail t = trailArray[i];
			    buffer.append(lineSeparator);
			    buffer.append(label.get("mail.version"));
			    String version = Integer.toString(i + 1);
			    buffer.append(version).append(',');
			    buffer.append(' ');
			    String personId = t.get("author");
			    String fullname = access.getFullname(personId);
			    buffer.append(fullname);
			    buffer.append(' ').append('(');
			    long date = t.getDate();
			    String datetime = DateFormater.getDefault().
				format(new Date(date));
			    buffer.append(datetime);
			    buffer.append(')');
			    buffer.append(':').append(lineSeparator);
			    buffer.append(t.get("detail"));
			    buffer.append(lineSeparator);
			    for (int j = 1;
				j <= Schema.CUSTOM_AUDIT_FIELDS;
				j++) {
				String fieldId = "audit_" + j;
				if (!project.
				    isFieldEnabled(fieldId, group) ||
				    t.get(fieldId) == null)
				{
				    continue;
				} else {
				    buffer.append(lineSeparator);
				    buffer.append(' ').append(' ');
				    buffer.append
					(label.get(fieldId, pid)).
					append(':').append(lineSeparator);
				    buffer.append(t.getDisplay(fieldId));
				}
			    }
			    buffer.append(lineSeparator);
			}
			body = StringUtil.
			    replace(body, "$response",
			    buffer.toString());
		    }
		    else {
			body =
			    StringUtil.replace(body, "$response", "");
		    }
		}

		Mailer mailer = Mailer.getMailer();
		String addressList = null;
		try {
		    DataSource[] attachments = null;
		    // Files saved with the last trail are attached when the template asks for history or
		    // has its attachment flag set; the array stays null when there are none.
		    if (replaceResponseTag || template.getAttachmentFlag())
		    {
			Collection fileSaved = lastTrail.getFilesSaved();
			if (fileSaved != null && !fileSaved.isEmpty()) {
			    attachments =
				new DataSource[fileSaved.size()];
			    int i = 0;
			    for (Iterator it2 = fileSaved.iterator();
				 it2.hasNext();)
			    {
				File f = (File) it2.next();
				attachments[i++] = new
				    ByteArrayDataSource
				    (f.getName(),
				     f.getType(),
				     f.getContent());
			    }
			}
		    }

		    // addressList joins all three slots with ';' and drops the final separator; it is used
		    // only in log messages.
		    StringBuffer ea = new StringBuffer();
		    if (toEmails != null && !toEmails.isEmpty()) {
			ea.append(StringUtil.makeString(toEmails, ';')).
			    append(';');
		    }
		    if (ccEmails != null && !ccEmails.isEmpty()) {
			ea.append(StringUtil.makeString(ccEmails, ';')).
			    append(';');
		    }
		    if (baseEmails != null && !baseEmails.isEmpty()) {
			ea.append(StringUtil.makeString(baseEmails, ';')).
			    append(';');
		    }
		    if (ea.length() > 0) {
			ea.deleteCharAt(ea.length() - 1);
			addressList = ea.toString();
		    }

		    mailer.sendWithDataSource(template.getAddress(),
			    toEmails,
			    subject,
			    body,
			    attachments,
			    ccEmails,
			    baseEmails,
			    issue.isPriorityUrgent());

		    if (Log.doDebug()) {
			Log.debug(new StringBuffer().
			    append("Issue notification sent to [").
			    append(addressList).
			    append("]").toString());
		    }
		} catch (MailException e) {
		    Log.error(new StringBuffer().append("Cannot send the issue notification to [").
			append(addressList).append("]").
			toString(), e);
		    // The last editor is told about the failure only when it is not a refused connection
		    // and the editor is a known person who is not an alias user; a failure of that notice
		    // is logged as well.
		    if (!Mailer.isConnectionRefused(e) &&
			Persons.getInstance().contains(lastAuthor) &&
			!Persons.getInstance().isAliasUser(lastAuthor))
		    {
			try {
			    StringBuffer b = new StringBuffer();
			    b.append("Project: ").
				append(project.getName()).
				append(lineSeparator).
				append("Issue: ").
				append(receiptNumber).
				append(lineSeparator).
				append(e.getAllMessages());
			    mailer.send(access.getEmail(lastAuthor),
				"The issue notification could not be sent", b.toString(), false);
			} catch (MailException m) {
			    Log.error(new StringBuffer().
				append("Cannot send the failure notice to ").
				append(access.getEmail(lastAuthor)).
				toString(), m);
			}
		    }
		}

	    }
	}

	if (allEmpty) {
	    if (Log.doDebug()) {
		Log.debug("No recipients for the issue notification");
	    }
	}
    }

    /**
     * Returns a map from recipient group (a set, or null without grouping) to an array of three
     * address sets: slot 0 holds To addresses, slot 1 CC addresses, slot 2 the addresses from the
     * issue's "bcc" value.
     */
    private Map buildRecipientMap(Project project,
				  Issue issue,
				  Set normalEmails,
				  Set linkedEmails,
				  Set responsibleEmails,
				  String lastAuthor,
				  String responsible) {
	EmailAddress pe = project.getProjectEmail();
	Access access = project.getAccess();
	Map map = new HashMap();
	String email;
	Set group;
	Set ccRecipients = null;
	boolean emailSubmitted = issue.isEmailSubmitted();

	// The responsible is skipped when it is also the last editor, except for issues submitted by
	// mail when notifyAuthor is off.
	if (responsible != null &&
	    !issue.getNoEmailToResponsible("responsible") &&
	    (!lastAuthor.equals(responsible) ||
	     (emailSubmitted && !notifyAuthor)))
	{
	    email = access.getEmail(responsible);
	    if (email != null && !isExcludedAddress(email, pe)) {
		addRecipient(map, email, responsible, 0, project);
	    }
	}
	if (responsibleEmails != null && !responsibleEmails.isEmpty()) {
	    for (Iterator it = responsibleEmails.iterator(); it.hasNext();) {
		String r = (String) it.next();
		email = access.getEmail(r);
		if (email != null && !isExcludedAddress(email, pe)) {
		    addRecipient(map, email, r, 0, project);
		}
	    }
	}

	String aliasUser = null;
	// A last editor that looks like an address (an '@' after its first character) and has no
	// account address is an outside sender; such a sender, or the editor of a mailed issue when
	// notifyAuthor is on, is added with the alias flag so it receives the acknowledgement
	// template.
	if (lastAuthor != null && lastAuthor.indexOf('@') > 0 &&
	    access.getEmail(lastAuthor) == null) {
	    aliasUser = lastAuthor;
	} else if (emailSubmitted && notifyAuthor) {
	    aliasUser = access.getEmail(lastAuthor);
	}
	if (aliasUser != null && !isExcludedAddress(aliasUser, pe)) {
	    addRecipient(map, aliasUser, lastAuthor, 0, project,
			 true);
	} else {
	    aliasUser = null;
	}

	if (!issue.getNoEmailToCC() &&
	    (notifyAuthor || access.hasAccess(lastAuthor)))
	{
	    // The last trail's cc value is read only if the issue allows cc mail and either
	    // notifyAuthor is on or the last editor has access; the markers "no_email" and "no_cc" are
	    // taken out as not being recipients.
	    ccRecipients =
		StringUtil.makeSet(issue.getLastTrail().get
		("cc"),
		"; ");
		
	    if (ccRecipients != null) {
		ccRecipients.remove("no_email");
		ccRecipients.remove("no_cc");
	    }
	}

	if (ccRecipients != null) {
	    for (Iterator it = ccRecipients.iterator(); it.hasNext();) {
		String id = (String) it.next();

		// Entries of the form "to:address" are moved to the To slot; for mailed issues with no
		// alias recipient and systemUsersOnly off they are flagged as alias so they get the
		// acknowledgement template.
		if (id != null && id.length() > 3 &&
		    id.substring(0, 3).equalsIgnoreCase("to:")) {
		    it.remove();
		    String ea = stripParentheses(id.substring(3));
		    if (!isExcludedAddress(ea, pe)) {
			if (aliasUser == null && emailSubmitted &&
			    !systemUsersOnly) 
			{
			    addRecipient(map, ea, null, 0, project,
					 true);
			} else {
			    addRecipient(map, new EmailAddress(ea), 0,
					 project);
			}
		    }
		} else if (isExcludedAddress(id, pe)) {
		    // Excluded entries are removed here so the next loop, which does not check exclusion
		    // for plain addresses, never sees them.
		    it.remove();
		}
	    }
	    for (Iterator it = ccRecipients.iterator(); it.hasNext();) {
		String r = (String) it.next();
		// Entries without '@' are user ids resolved through the access list; the rest are taken as
		// addresses.
		if (r != null && r.indexOf('@') == -1) {
		    email = access.getEmail(r);
		    if (email != null && !isExcludedAddress(email, pe)) {
			addRecipient(map, email, r, 1, project);
		    }
		} else if (r != null) {
		    email = stripParentheses(r);
		    addRecipient(map, new EmailAddress(email), 1,
				 project);
		}
	    }
	}

	String[] cc = issue.getCC();
	if (cc != null && cc.length > 0) {
	    for (int i = 0; i < cc.length; i++) {
		email = access.getEmail(cc[i]);
		if (email != null && !isExcludedAddress(email, pe)) {
		    addRecipient(map, email, cc[i], 1, project);
		}
	    }
	}

	String base = issue.getBaseOrDefault("bcc");
	if (base != null && base.length() != 0) {
	    group =
		StringUtil.makeSet(base, ",;");
	    for (Iterator it = group.iterator(); it.hasNext();) {
		String ea = stripParentheses((String) it.next());
		if (!isExcludedAddress(ea, pe)) {
		    addRecipient(map, new EmailAddress(ea), 2,
			 project);
		}
	    }
	}

	base = issue.getBaseOrDefault("to");
	if (base != null && base.length() != 0) {
	    group =
		StringUtil.makeSet(base, ",;");
	    for (Iterator it = group.iterator(); it.hasNext();) {
		String ea = stripParentheses((String) it.next());
		if (!isExcludedAddress(ea, pe)) {
		    addRecipient(map, new EmailAddress(ea), 0,
			 project);
		}
	    }
	}
	// Trigger-rule and linked-issue addresses all go to the To slot.
	if (normalEmails != null && !normalEmails.isEmpty()) {
	    for (Iterator it = normalEmails.iterator(); it.hasNext();) {
		String e =
		    stripParentheses((String) it.next());
		if (!isExcludedAddress(e, pe)) {
		    addRecipient(map, new EmailAddress(e), 0,
			 project);
		}
	    }
	}
	if (linkedEmails != null && !linkedEmails.isEmpty()) {
	    for (Iterator it = linkedEmails.iterator(); it.hasNext();) {
		String e =
		    stripParentheses((String) it.next());
		if (!isExcludedAddress(e, pe)) {
		    addRecipient(map, new EmailAddress(e), 0,
			 project);
		}
	    }
	}

	return map;
    }

    private String stripParentheses(String email) {
	if (email != null && email.indexOf('(') == 0) {
	    int len = email.length() - 1;
	    if (email.lastIndexOf(')') == len) {
		email = email.substring(1, len);
	    }
	}
	return email;
    }

    private void addRecipient(Map addressMap,
			      String email,
			      String id,
			      int addressType,
			      Project project) {
	addRecipient(addressMap, email, id, addressType, project, false);
    }

    /**
     * A recipient's slot is created lazily; alias recipients get "$alias" added to their group so
     * they land under a separate map key and receive a separate mail.
     */
    private void addRecipient(Map addressMap,
			      String email, String id, int addressType,
			      Project project, boolean aliasUser) {
	if (email == null)
	    return;

	Set group = null;
	if (useGroups) {	    
	    group = Group.getGroup(project, id);
	}
	if (aliasUser) {
	    if (group == null) {
		group = new HashSet(1);
	    }
	    group.add("$alias");
	}

	Set[] addresses = (Set[]) addressMap.get(group);
	if (addresses == null) {
	    addresses = new Set[3];
	    addressMap.put(group, addresses);
	}
	if (addresses[addressType] == null) {
	    addresses[addressType] = new HashSet();
	}

	// An alias address is expanded to the addresses of the alias user with that id, each checked
	// for exclusion, instead of being mailed directly.
	if (EmailAddress.isAlias(email)) {
	    EmailAddress pe = project.getProjectEmail();
	    String addr;
	    Set aliasUsers =
		project.getAccess().getEmailsOfAliasUser(id);
	    for (Iterator it = aliasUsers.iterator(); it.hasNext();) {
		addr = (String) it.next();
		if (addr != null && !isExcludedAddress(addr, pe)) {
		    addresses[addressType].add(addr);
		}
	    }
	} else {
	    addresses[addressType].add(email);
	}
    }

    /**
     * Alias addresses are ignored here, and the user id is looked up only when grouping is on and
     * the address belongs to a system user, so other addresses fall under the null group.
     */
    private void addRecipient(Map addressMap,
			      EmailAddress emailAddress,
			      int addressType,
			      Project project) {
	if (emailAddress == null)
	    return;
	if (emailAddress.isAlias())
	    return;

	String id = null;
	final boolean isSystemUser =
	    UserManager.isSystemUser(emailAddress, project);

	if (systemUsersOnly && !isSystemUser)
	    return;

	if (useGroups && isSystemUser)
	    id = emailAddress.getUser();

	addRecipient(addressMap, emailAddress.getAddress(), id, addressType,
		     project);
    }

    /**
     * Null counts as excluded; another project's address or a mailbox address is excluded with a
     * warning, while the project's own address pe is not excluded by this check.
     */
    private boolean isExcludedAddress(String email, EmailAddress pe)
    {
	EmailAddress ea = email != null ? new EmailAddress(email) : null;
	if (ea == null) 
	    return true;

	if ((pe == null || !ea.equals(pe)) &&
	    (Project.isProjectEmail(ea) || MailBoxDaemon.isMailBoxEmail(ea)))
	{
	    Log.warn(new StringBuffer().
		     append("Skipping the system address ").
		     append(email).toString());
	    return true;
	}
	return false;
    }

    /**
     * A missing or empty group or filter list matches everything; otherwise at least one filter
     * name must be a member of the group.
     */
    private boolean matchesAnyGroup(Set group, String[] filterList) {
	if (group == null || filterList == null)
	    return true;
	if (group.isEmpty() || filterList.length == 0)
	    return true;

	String filter;
	for (int i = 0; i < filterList.length; i++) {
	    filter = filterList[i];
	    if (group.contains(filter))
		return true;
	}
	return false;
    }

    /**
     * Static package-level accessors give other classes in the package the captured state and the
     * two send routines without making them public.
     */
    static Issue getIssue(EmailNotification em) {
	return em.issue;
    }
    
    static Set getTriggeredEmails(EmailNotification em) {
	return em.triggeredEmails;
    }
    
    static Set getLinkedEmails(EmailNotification em) {
	return em.linkedEmails;
    }
    
    static Set getResponsibleEmails(EmailNotification em) {
	return em.responsibleEmails;
    }
    
    static void sendIssueEmails(EmailNotification em,
				Issue i,
				Project p,
				Set te,
				Set le,
				Set re) {

	em.sendIssueEmails(i, p, te, le, re);
    }

    static Set getRecipients(EmailNotification em) {
	return em.recipients;
    }
    
    static String getProjectId(EmailNotification em) {
	return em.projectId;
    }
    
    static Set getCcAddresses(EmailNotification em) {
	return em.ccAddresses;
    }

    static String getNote(EmailNotification em) {
	return em.note;
    }

    static void sendNotification(EmailNotification em,
				 Set rcp, String pid, Set ccAddresses,
				 String note)
    {
	em.sendNotification(rcp, pid, ccAddresses, note);
    }

    // Each character is XORed with a five-value repeating key.
    private static String decodeString(String str) {
      char[] c = str.toCharArray();
      final int len = c.length;

      int i = 0;
      do {
	  int mask;
	  switch (i % 5) {
	  case 0: mask = 0x26; break;
	  case 1: mask = 0x25; break;
	  case 2: mask = 0x11; break;
	  case 3: mask = 0x6D; break;
	  default: mask = 0x72;
	  }
	  // Applying the same mask twice restores the character, so one routine serves both
	  // directions.
	  c[i] = (char) (c[i] ^ mask);
	  i++;
      } while (i < len);
      return new String(c);
    }
}
