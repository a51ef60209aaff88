/*
 * Turns an incoming raw mail message into a new or updated project issue. A constructor loads the
 * project and decodes the message into a MailBody and its text lines. save() then drops system or
 * filtered mail, reads issue ids from subject and body, cuts quoted reply text and collects
 * "$field$ = value" lines and the comment into a map. With that map it adds a trail to each listed
 * issue, updates the one referenced issue, or creates an issue or joins a matching reply thread.
 * The parsing steps share issueId, issueIds, lines and bodyLineCount, so they must run in the
 * order save() uses.
 */
package com.normenix.bean;

import com.normenix.mail.EmailAddress;
import com.normenix.mail.MailBody;
import com.normenix.mail.MailBody.Attachment;
import com.normenix.mail.MailFilter;
import com.normenix.mail.Mailer;
import com.normenix.persistence.ConnectionPool;
import com.normenix.persistence.DBException;
import com.normenix.persistence.QueryEntity;
import com.normenix.util.Field;
import com.normenix.util.FileUtil;
import com.normenix.util.HtmlParser;
import com.normenix.util.InfoException;
import com.normenix.util.Label;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.SystemProperties;
import com.normenix.util.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * EmailedIssue emailed project issue.
 */
public class EmailedIssue {

    /**
     * Reply heading text, cut to 72 characters; findQuoteStart ends the new body at the first line
     * containing it, and an empty heading switches that check off.
     */
    protected static final String heading = StringUtil.truncate(
                         Label.getInstance().getRaw
                         ("mail.heading"), 72);

    /**
     * Alternative reply markers, read as one label and split on '|'; any of them also ends the new
     * body in findQuoteStart.
     */
    private final static String[] replyMarkers = StringUtil.makeArray
                         (Label.getInstance().getRaw
                         ("mail.reply.markers"),
                          "|");
    private final static String marker="$";

    /**
     * Subject keywords that precede an issue number, tried in this order against the lowercased
     * subject when the project's subject template gives no match. The first one found wins, so the
     * longer forms come before the bare ones and the lone "#" is the last resort.
     */
    private final static String[] subjectPrefixes={
                         "issue #",
                         "issue:",
                         "issue ",
                         "bug #",
                         "bug:",
                         "bug ",
                         "ticket #",
                         "ticket:",                                                  
                         "ticket ",
                         "case #",
                         "case:",
                         "case ",
                         "request #",                         
                         "request:",
                         "problema ",                         
                         "chamado ",                         
                         "id:",                         
                         "id #",
                         "#" 
                        };

    private final static String replyHeader="-----Original Message-----";
    private final static String forwardHeader="-----Forwarded Message-----";
    private final static String signatureMarker="-- ";
    private final static String quoteMarker=">";

    private final static String separator="|";

    /**
     * Subject of the notice sent when a mail cannot be read or processed, that is, when
     * sendNotification gets no address.
     */
    private final static String defaultTemplateSubject=MessageCode.get
                         ("mail.rejected.subject");
    /**
     * Subject of the notice sent back to a sender whose mail was refused for lack of permission.
     */
    private final static String notifySubject=MessageCode.get
                         ("mail.refused.subject");

    private String projectId;
    /**
     * Optional; applyAssignable does nothing while it is null.
     */
    private String defaultAssignee;

    /**
     * Undecoded message bytes, used by the size filter and quoted in the notice text; stays null
     * when the project lookup fails.
     */
    private byte[] rawMessage;
    private MailBody body;
    private Project project;
    /**
     * Text lines of the decoded body; findQuoteStart may shorten the line at which quoted text
     * begins.
     */
    private String[] lines;
    /**
     * Number of leading lines that belong to the new message, set by findQuoteStart; parseFields
     * reads only these.
     */
    private int bodyLineCount;
    /**
     * Single issue referenced by subject, body or a $issue$ field; 0 means none.
     */
    private int issueId;

    /**
     * Ids from an "Issues:" line when it yields more than one entry; entries of 0 stand for state
     * words and are skipped in save().
     */
    private int[] issueIds;

    /**
     * These flags are read once from system properties when the class loads. When this one is set,
     * a sender who is not a system user may update an issue without being its author or on its cc
     * list.
     */
    private static boolean ignoreAuthorCheck = SystemProperties.getPropertyAsBoolean
                         ("mail.ignore.author", false);

    /**
     * When set, new issues can be filed by mail in any project, public or not.
     */
    private static boolean publicAccessOverride =SystemProperties.getPropertyAsBoolean
                         ("mail.public.access", false);

    /**
     * When set, the mail header is prepended to the comment of a created issue.
     */
    private static boolean includeHeader = SystemProperties.getPropertyAsBoolean
                         ("mail.include.header", false);

    /**
     * When set, an update from a non-system sender always takes the message date, even when that
     * sender wrote the previous trail.
     */
    private static boolean notifyOnSave = SystemProperties.getPropertyAsBoolean
                         ("mail.notify.save", false);

    private final static String lineSeparator =System.getProperty
                         ("line.separator");

    /**
     * Constructs emailed issue.
     *
     * @param projectId project ID
     * @param defaultAssignee (optional) default assignee
     * @param rawMessage raw (not yet multi-part decoded) message
     */
    public EmailedIssue(String projectId, String defaultAssignee,
                                                   String rawMessage) {
        // String.getBytes uses the platform default charset. Any failure, including an unknown
        // project, is only logged and leaves body null, so save() later treats the mail as
        // unreadable.
        try {
            initialize(projectId, defaultAssignee, rawMessage.getBytes());
        } catch (Throwable t) {
            Log.error(t);
        }
    }


    /**
     * Constructs emailed issue.
     *
     * @param projectId project ID
     * @param defaultAssignee (optional) default assignee
     * @param rawMessage raw (not yet multi-part decoded) message
     */
    public EmailedIssue(String projectId, String defaultAssignee,
                                                   byte[] rawMessage) {
        try {
            initialize(projectId, defaultAssignee, rawMessage);
        } catch (Throwable t) {
            Log.error(t);
        }
    }

    /**
     * Constructs emailed issue.
     *
     * @param projectId project ID
     * @param defaultAssignee (optional) default assignee
     * @param is raw (not yet multi-part decoded) message stream 
     */
    public EmailedIssue(String projectId, String defaultAssignee,
                                                   InputStream is) {
        // Reads the whole stream into memory one byte at a time before parsing; the finally block
        // closes the stream whether or not reading succeeded.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int b;
            while ((b=is.read()) != -1) {
                baos.write(b);
            }
            initialize(projectId, defaultAssignee, baos.toByteArray());
        } catch (Throwable t) {
            Log.error(t);
        } finally {
            try {
                if (is != null)  is.close();
            } catch (IOException ignore) {}
        }
    }

    /**
     * Fails for a project that is not persisted, after removing it from memory; rawMessage and
     * body are assigned only after this check, so both stay null in that case.
     */
    private void initialize(String projectId, String defaultAssignee,
                                                 byte[] rawMessage) 
                                                 throws Exception {
        this.projectId = projectId;
        this.defaultAssignee = defaultAssignee;
        project=Project.getInstance(projectId);
        if (!project.isPersisted()) {
            Project.removeFromMemory(projectId);
            project=null;
            // Inserting at index 9 puts the id between the quotes, so project demo gives: Project
            // 'demo' does not exist.
            StringBuffer sb = new StringBuffer("Project '' does not exist");
            sb.insert(9, projectId);
            throw new Exception(sb.toString());
        }
        this.rawMessage=rawMessage;
        // MailBody does the multi-part decoding; its plain text is split into lines for the
        // parsing steps below.
        body=new MailBody(rawMessage);
        lines=StringUtil.makeLines(body.getText());
    }

    /**
     * Saves (creates, updates or ignores) emailed issue.
     */
    public void save() {
        // Body is null only when construction failed. The rejection notice then goes to the
        // default assignee or administrator, and nothing is sent when the raw message was never
        // stored.
        if (body == null) {
            Log.warn("The mail could not be read");
            rejectMail();
            return;
        }
        // Dropping mail from a project address, the default sender or a polled mailbox keeps the
        // system from filing its own notifications as issues.
        if (isSystemAddress(body.getEmailAddress())) {
            // ignore mail sent by the system itself
            Log.warn("Mail from a system address ignored: " + body.getEmailAddress());
            return;
        }
        // This first filter pass includes the host check; the full pass runs later, only just
        // before a new issue is created.
        if (isFiltered(false)) {
            // ignore filtered mail
            return;
        }
        ConnectionPool.getPool("db").refresh();
        // System users are found by address; only they get a group set, and their user id rather
        // than the sender name becomes the trail author.
        boolean isSystemUser = UserManager.isSystemUser(body.getEmailAddress(), project);
        try {
            Map map = new HashMap();
            // Order matters: the subject id first, then the body id and Issues list, which
            // override it, then the quote cut, which depends on whether any id was found, then
            // field and comment extraction limited to the uncut lines.
            parseSubject(body.getSubject());
            parseStateAndIds(map);
            bodyLineCount=findQuoteStart();
            parseFields(map);
            Set groupSet=null;
            if (isSystemUser) {
                groupSet = Group.getGroup(project, body.getUser());
            }

            // Multi-issue path: one trail with the same comment, cc, attachments and state change
            // is added to each listed issue. An id the user may not change, or one that fails to
            // load, is logged and skipped, and the issues are saved only after every trail is
            // built.
            if (issueIds != null) {
                List issueList=new ArrayList(issueIds.length);
                for (int i=0; i<issueIds.length; i++) {
                    int id=issueIds[i];
                    if (id == 0) {
                        continue;
                    }
                    Issue issue=null;
                    boolean isAutoAssigned=false;
                    try {
                        checkPermission(project, id, body.getUser(), groupSet);
                        issue=Issue.load(project, id);
                        isAutoAssigned=issue.isAutoAssigned();
                    } catch (InfoException e) {
                        Log.info("Mail from " +
                                     body.getUser() + '/' + body.getFrom() +
                                     " not added to the issue " + projectId + ':' + id +
                                     ": " + e.toString());
                        continue;
                    } catch (DBException e) {
                        Log.error("Cannot load the issue for the mail from " +
                                     body.getUser() + '/' + body.getFrom() +
                                     " in " + projectId + ':' + id, e);
                        continue;
                    }
                    Trail trail=createTrail(issue);
                    issue.addTrail(trail);

                    applyMessageDate(trail);

                    trail.set("author", body.getUser());

                    // A missing cc value is stored as the literal "no_cc".
                    String rawNotifyAddress = (String)map.get("cc");
                    if (rawNotifyAddress == null) {
                        rawNotifyAddress = "no_cc";
                    }
                    trail.set("cc", rawNotifyAddress);
                    trail.set("detail", map.get("detail") != null ? (String)map.get("detail") : "(no text)");
                    attachFiles(trail);
                    // The state and responsible from the mail are applied against the previous
                    // values that createTrail copied; isAutoAssigned is passed on as loaded.
                    trail.set(groupSet, trail.get(Schema.STATE), (String)map.get
                              (Schema.STATE), trail.get("responsible"), 
                              (String)map.get
                              ("responsible"), isAutoAssigned);
                    issueList.add(issue);
                }
                for (int i=0; i<issueList.size(); i++) {
                    ((Issue)issueList.get(i)).save(true);
                }
                return;
            }

            /*
             * Attempts to update the existing issue first.
             * If an InfoException is thrown, a new issue is created instead.
             */
            if (issueId != 0) {
                // Single-issue path. System users must pass the regular permission check. Other
                // senders pass when ignoreAuthorCheck is set, when their name matches the original
                // author, or when their address appears in any trail's cc list, plain or with a
                // "to:" prefix, compared in upper case.
                try {
                    Issue issue=Issue.load(project, issueId);
                    boolean isAutoAssigned=issue.isAutoAssigned();
                    boolean forceSave=isSystemUser;
                    if (forceSave) {
                        checkPermission(project, issueId, body.getUser(), groupSet);
                    } else {
                        forceSave=ignoreAuthorCheck;
                    }
                    if (!forceSave) {
                        boolean permission=false;
                        Trail[] trails=issue.getTrailArray();
                        String originalAuthor=issue.getOriginalAuthor();
                        permission=body.getName().equalsIgnoreCase(originalAuthor);
                        String emailAddress=body.getAddress();
                        if (!permission) {
                            if (emailAddress != null) {
                                emailAddress = emailAddress.toUpperCase();
                                for (int i=0; i<trails.length; i++) {
                                    String requestor=trails[i].get("cc");
                                    if (requestor != null) {
                                        Set ccSet=StringUtil.makeSet(requestor.toUpperCase(), ';');
                                        permission=ccSet.contains(emailAddress) || ccSet.contains("TO:" + emailAddress);
                                        if (permission) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        if (!permission) {
                            StringBuffer message = new StringBuffer("The sender is not the author ");
                            message.append(originalAuthor);
                            message.append(" of the issue (");
                            message.append(projectId);
                            message.append(':');
                            message.append(issueId);
                            message.append(')');
                            throw new PermissionException(message.toString());
                        }
                    }
                    // The new trail starts as a copy of the last one. After the mailed state is
                    // applied, the resulting state is put back into the map so the field
                    // resolution below sees the effective state.
                    Trail trail=createTrail(issue);
                    trail.set(groupSet, trail.get(Schema.STATE),
                              (String)map.get(Schema.STATE),
                              trail.get("responsible"), 
                              (String)map.get
                              ("responsible"), isAutoAssigned);
                    map.put(Schema.STATE, trail.get(Schema.STATE));

                    // Every custom issue field is updated with the value resolved from the map.
                    for (int i=0; i<Schema.CUSTOM_FIELDS; i++) {
                        String fieldName=FieldID.getName(i);
                        issue.update(fieldName, resolveFieldValue(issue, fieldName, map));
                    }

                    // System users and new authors get the message date, or 0 when the mail has
                    // none. A repeat author keeps the copied date of the previous trail plus one
                    // second, so the trail still sorts after it.
                    if (isSystemUser) { 
                        trail.set("author", body.getUser());
                        applyMessageDate(trail);
                    } else {
                        if (notifyOnSave ||
                                  !trail.get("author").equals(body.getName())) {
                            applyMessageDate(trail);
                        } else { 
                            // same author - set 1s after the previous trail
                            trail.setDate(trail.getDate()+1000);
                        }
                        trail.set("author", body.getName());
                    }

                    //check if subject changed
                    String mappedSubject = (String)map.get("detail");
                    StringBuffer updatedSubject = mappedSubject != null ?
                                                  new StringBuffer
                                                  (mappedSubject) : null;
                                                  String subject=body.getSubject();
                                                  String baseSubject=issue.get("synopsis");
                                                  if (subject != null && !subject.equals(baseSubject)) {
                                                      // With synopsis "Printer jams" and subject "RE:
                                                      // Printer jams", the ':' at 2 and the space at 3
                                                      // both lie before the synopsis at 4, so the subject
                                                      // becomes "Printer jams" and adds nothing.
                                                      subject = stripPrefix(subject, baseSubject);
                                                      if (!subject.equals(baseSubject)) {
                                                          if (updatedSubject == null) {
                                                              updatedSubject=new StringBuffer(subject);
                                                          } else {
                                                              updatedSubject.insert(0, lineSeparator).
                                                                  insert(0, lineSeparator).
                                                                  insert(0, subject);
                                                          }
                                                      }
                                                  }
                                                  if (updatedSubject == null) {
                                                      updatedSubject=new StringBuffer("(no text)");
                                                  }
                                                  // When the trail has a date, the current time is put
                                                  // on its own line above the comment.
                                                  if (trail.getDate() != 0) {
                                                      updatedSubject.insert(0, lineSeparator).
                                                          insert(0, new Date(System.currentTimeMillis()));
                                                  }
                                                  trail.set("detail", updatedSubject.toString());

                                                  // Remaining trail fields take a mailed value only
                                                  // when one resolves; otherwise the copies from the
                                                  // previous trail stay.
                                                  for (int i=0; i<Schema.TRAIL_FIELDS.length; i++) {
                                                      String field=Schema.TRAIL_FIELDS[i];
                                                      if (Schema.STATE.equals(field)) {
                                                          continue; // state already set
                                                      }
                                                      String fieldValue=resolveFieldValue(issue, field, map);
                                                      if (fieldValue != null) {
                                                          trail.set(field, fieldValue);
                                                      }
                                                  }
                                                  // A cc from the mail replaces the list. Otherwise
                                                  // the project's notify-original-author setting
                                                  // decides between a list built from the sender
                                                  // address and the issue's base cc.
                                                  String ccValue=(String)map.get("cc");
                                                  if (ccValue != null) {
                                                      trail.set("cc", ccValue);
                                                  } else if (project.getNotifyOriginalAuthor()) {
                                                      trail.set("cc",
                                                                issue.getCCWithOriginalAuthor(body.getAddress()));
                                                  } else {
                                                      trail.set("cc", 
                                                                issue.getBase("cc"));
                                                  }
                                                  for (int i=1; i<=Schema.CUSTOM_AUDIT_FIELDS; i++) {
                                                      // set extras
                                                      String fieldId="audit_" + i;
                                                      String fieldValue=resolveFieldValue(issue, fieldId, map);
                                                      if (fieldValue != null) {
                                                          trail.set(fieldId, fieldValue);
                                                      }
                                                  }

                                                  // The trail is attached before files and the
                                                  // assignable field are applied. Cc mail is switched
                                                  // off only when the project setting is Boolean.TRUE,
                                                  // so null counts as false.
                                                  issue.addTrail(trail);
                                                  attachFiles(trail);

                                                  applyAssignable(map, issue, trail);
                                                  issue.setNoEmailToCC(Boolean.TRUE.equals(project.getEnableDefaultNotSendCCMail()));
                                                  issue.setEmailSubmittedTrue();
                                                  issue.save(true);
                                                  return;
                } catch (InfoException e) {
                    Log.warn("Cannot update the issue for the mail from " +
                                 body.getUser() + '/' + body.getFrom() +
                                 ", issue " + issueId +
                                 ": " + e.getMessage());
                    if (!isFiltered(true)) {
                        checkPermission(project, 0, body.getUser(), groupSet);
                        createOrUpdateIssue(map, isSystemUser, true);
                    }
                    return;
                }
            }

            // No issue referenced: run the full filter pass, check the right to add issues, then
            // create an issue or attach the mail to a matching reply thread.
            if (!isFiltered(true)) {
                checkPermission(project, 0, body.getUser(), groupSet);
                createOrUpdateIssue(map, isSystemUser, false);
            }
        } catch (PermissionException e) {
            Log.warn("Mail refused" +
                         " from " + body.getFrom() +
                         ", user " +
                         body.getUser() + '.' + ' ' + e.getMessage());
            sendNotification(body.getAddress());
        } catch (Exception e) {
            Log.error("Cannot add the mail as an issue", e);
            rejectMail();
        }
    }

    /**
     * Uses the time of the message's date, or 0 when the mail has none; a 0 also suppresses the
     * timestamp line that save() puts above an update comment.
     */
    private void applyMessageDate(Trail trail) {
        if (body.getDate() != null) {
            trail.setDate(body.getDate().getTime());
        } else {
            trail.setDate(0L);
        }
    }

    /**
     * Copies author, responsible, date and every trail field from the issue's last trail, so a new
     * entry starts from the current state. Audit fields are copied only when marked carry-over or
     * when they are menu, multi-select, user or combo fields, so other audit fields start empty.
     */
    private Trail createTrail(Issue issue) {
        Trail trail=new Trail(issue);

        Trail stub=issue.getLastTrail();
        trail.set("author", stub.get("author"));
        trail.set("responsible", stub.get("responsible"));
        trail.setDate(stub.getDate());
        for (int i=0; i<Schema.TRAIL_FIELDS.length; i++) {
            String field=Schema.TRAIL_FIELDS[i];
            trail.set(field, stub.get(field));
        }
        for (int i=1; i<=Schema.CUSTOM_AUDIT_FIELDS; i++) {
            String fieldId = "audit_" + i;
            Field field=issue.getProject().getField(fieldId);
            if (Trail.isFieldCarryOver(i) || field.isMenuField() ||
                field.isMultiSelectField() || field.isUserField() || 
                field.isComboField()) {
                trail.set(fieldId, stub.get(fieldId));
            }
        }

        return trail;
    }

    /**
     * Removes a prefix only when the synopsis occurs after position 0 and a ':' followed by a
     * space comes before it; everything after that space is kept, and any other shape leaves the
     * subject unchanged.
     */
    private String stripPrefix(String subject, String baseSubject) {
        int contentStart=subject.indexOf(baseSubject);
        if (contentStart > 0) {
            // assert that properly prefixed
            int markerPosition=subject.indexOf(':');
            if (markerPosition > 0 && markerPosition < contentStart) {
                int prefixEnd=subject.indexOf(' ', markerPosition);
                if (prefixEnd > markerPosition && prefixEnd < contentStart) {
                    // Example: "Fwd: Re: Printer jams" has ':' at 3 and a space at 4, giving "Re:
                    // Printer jams", which still differs from the synopsis and is therefore added
                    // to the comment.
                    subject=subject.substring(prefixEnd+1);
                }
            }
        }
        return subject;
    }

    /**
     * issueId 0 means a new issue: public projects, or the public-access property, skip the check
     * for those. Changes to existing issues always go through Permission.saveAllowed.
     */
    private void checkPermission(Project project, int issueId, String userId,
                                                Set groupSet) throws PermissionException {
        if (issueId == 0 && (publicAccessOverride  || project.isPublic())) {
            return;
        }
        if (!Permission.saveAllowed(project, issueId, userId, groupSet)) {
            StringBuffer errorMessage = new StringBuffer();
            if (issueId == 0) {    
                errorMessage.append("No permission to add an issue to the project ").append 
                             (project.getId()).append
                             (".");
            } else {
                errorMessage.append("No permission to change the issue (").append 
                             (project.getId()).append(':').append(issueId).append(')');
            }
            throw new PermissionException(errorMessage.toString());
        }
    }

    /**
     * The notice text is always logged, but mail goes out only when the project is known. With a
     * null address the project's default assignee is notified, every address of an alias user
     * included; otherwise the given sender gets the refusal subject.
     */
    private void sendNotification(String inputAddress) {
        // Nothing is stored when construction failed before the raw bytes were kept, so no notice
        // is logged or sent.
        if (rawMessage == null || rawMessage.length == 0) {
            return;
        }
        StringBuffer message=null;
        // Unreadable mail is quoted raw; a refused one shows sender, date and decoded text.
        if (body == null) {
            message=new StringBuffer("The mail could not be read:\n").append
                          (new String(rawMessage));
        } else {
            message=new StringBuffer("The mail was refused:\n")
                .append("From: ").append(body.getFrom()).append('\n')
                .append("Date: ").append(body.getDate()).append('\n')
                .append(body.getText());
        }
        Log.info(message.toString());

        if (project == null) {
            return;
        }

        Mailer mailer=Mailer.getMailer();
        List emailAddressList=new ArrayList();

        String subject=null;
        if (inputAddress == null) {
            // no address given - notify the default assignee
            Field assignableField=project.getAssignableField();
            // The default values of both assignable fields feed Issue.initAssignee to pick the
            // assignee to notify.
            String assignee1=(assignableField != null) ?
                              assignableField.getDefault() : null;
            assignableField = project.getAssignableField2();
            String assignee2=(assignableField != null) ?
                              assignableField.getDefault() : null;
            String defaultAssignee=Issue.initAssignee(project, assignee1,
                                               assignee2, null);
            if (defaultAssignee != null) {
                Access access=project.getAccess();
                if (access.isAliasUser(defaultAssignee)) {
                    emailAddressList.addAll(access.getEmailsOfAliasUser
                                               (defaultAssignee));
                } else {
                    inputAddress=access.getEmail(defaultAssignee);
                }
            }
            subject = defaultTemplateSubject;
        } else {
            subject = notifySubject;
        }
        // The administrator's address is used only when no other recipient has been gathered.
        if (emailAddressList.isEmpty() && inputAddress == null) {
            inputAddress = SystemAdmin.getEmail();
        }
        if (inputAddress != null) {
            emailAddressList.add(inputAddress);
        }
        try {
            // Sent from the project template's address; a sending failure is only logged.
            mailer.send(project.getEmailTemplate().getAddress(), 
                        emailAddressList, subject, message.toString(), false);
        } catch (Exception e) {
            Log.error(e);
        }
    }

    private void rejectMail() {
        sendNotification(null);
    }

    /**
     * Creates an issue from the mail, or adds a trail to an existing one when the mail looks like
     * a reply to it. The synopsis comes from a $synopsis$ field, else the subject, else "(no
     * subject)", and only the first part of a split at 255 on spaces is kept.
     */
    private void createOrUpdateIssue(Map map, boolean isSystemUser, boolean autoAssigned) 
                                                throws DBException, InfoException {
        String baseSubject=(String) map.get("synopsis");
        if (baseSubject == null) {
            baseSubject = body.getSubject();
            if (baseSubject == null || baseSubject.trim().length() == 0) {
                baseSubject="(no subject)";
            }
        }
        String[] subjects=StringUtil.splitUTF8(baseSubject, 255,
                      " ", true);
        baseSubject = subjects[0]; // truncate subject
        Issue issue=null;
        // Reply test, skipped when autoAssigned is true. It needs more than one recipient (To and
        // Cc both set, or ';' in either), a sender address with '@', and a subject longer than
        // four characters starting with "Re: ", "RE: " or "Fw: ".
        if (!autoAssigned && ((body.getTo() != null && body.getCC() != null) ||
                              (body.getTo() != null && body.getTo().indexOf(';') != -1) ||
                              (body.getCC() != null && body.getCC().indexOf(';') != -1)) &&
                body.getAddress() != null && body.getAddress().indexOf('@') != -1 &&
                body.getSubject() != null && body.getSubject().length() > 4 &&
                (body.getSubject().startsWith("Re: ") || 
                 body.getSubject().startsWith("RE: ") || 
                 body.getSubject().startsWith("Fw: "))) {
            // message seems to be a reply - look for the issue it answers
            String searchSubject = baseSubject;
            if (baseSubject.startsWith("Re: ") ||
                baseSubject.startsWith("RE: ") ||
                baseSubject.startsWith("Fw: ")) {
                // Strips the four-character prefix, so "Re: Printer jams" searches for "%Printer
                // jams", with the sender address wrapped in % as the second pattern.
                searchSubject = baseSubject.substring(4);
            }
            String searchAddress="%" + body.getAddress() + "%";
            Issue[] issueList=QueryEntity.doQuery(project, 
                    "%" +
                    searchSubject, searchAddress);
            if (issueList != null && issueList.length != 0) {
                // A candidate is accepted when every address containing '@' in its last trail's cc
                // occurs as a substring of the sender, To and Cc text. A candidate with an empty
                // cc is passed over, and the first accepted one wins.
                String allAddresses = body.getAddress() + ";" +
                    body.getTo() + ";" + body.getCC();
                subjectLoop:
                    for (int i=0; i<issueList.length; i++) {
                        String[] addressArray=StringUtil.makeArray(issueList[i].getLastTrail().get
                              ("cc"), ";");
                        if (addressArray == null || addressArray.length == 0) {
                            continue subjectLoop;
                        }
                        for (int j=0; j<addressArray.length; j++) {
                            String emailAddress=addressArray[j];
                            if (emailAddress.indexOf('@') != -1) {
                                if (allAddresses.indexOf(emailAddress) == -1) {
                                    continue subjectLoop;
                                }
                            }
                        }
                        issue = issueList[i];
                        break;
                    }
            }
        }
        // A matched issue gets a trail copied from its last one; a new issue starts with an empty
        // trail.
        Trail trail;
        if (issue == null) {
            issue=new Issue(project);
            trail = new Trail(issue);
        } else {
            trail = createTrail(issue);
        }
        issue.addTrail(trail);

        applyMessageDate(trail);

        // The fallback call, and any trail without a state, gets the project's new state.
        if (autoAssigned || trail.get(Schema.STATE) == null) {
            trail.set(Schema.STATE, project.getNewState());
        }
        // The synopsis is set only when the issue has none, so a matched reply keeps its title.
        if (issue.getBase("synopsis") == null) {
            issue.set("synopsis", baseSubject);
        }
        for (int i=0; i<Schema.CUSTOM_FIELDS; i++) {
            String field=FieldID.getName(i);
            String val=resolveFieldValue(issue, field, map);
            if (val != null) {
                issue.set(field, val);
            }
        }
        // System users are recorded by user id, others by the sender's display name.
        if (isSystemUser) {
            trail.set("author", body.getUser());
        } else {
            trail.set("author", body.getName());
        }
        String comment=(String) map.get("detail");
        // The comment may gain the raw header. When the mail is dated, the current time, not the
        // message date, goes on a line above it, and with no comment the time alone is the detail.
        // The arrival date is taken from the message only for a matched existing issue.
        if (includeHeader) {
            comment = comment != null ? 
                      body.getHeader()+comment : body.getHeader();
        }
        if (body.getDate() != null) {
            if (issue.getId() != 0) {
                issue.setArrivedDate(body.getDate().getTime());
            }
            comment = comment != null ? 
                      new Date()+"\n"+comment : 
                      "" + (new Date());
        }
        if (comment == null) {
            comment="(no text)";
        }
        trail.set("detail", comment);
        for (int i=0; i<Schema.TRAIL_FIELDS.length; i++) {
            String field=Schema.TRAIL_FIELDS[i];
            if (Schema.STATE.equals(field)) {
                // state already set
            } else {
                String val=resolveFieldValue(issue, field, map);
                if (val != null) {
                    trail.set(field, val);
                }
            }
        }
        String notify=(String)map.get("cc");
        String address=body.getAddress();
        StringBuffer sb = null;
        if (address != null && !isSystemUser) {
            address = "to:" + address;
            sb = new StringBuffer();
            if (notify != null) {
                sb.append(notify);
                if (notify.indexOf(address) == -1) {
                    sb.insert(0, ';');
                    sb.insert(0, address);
                }
            } else {
                sb.append(address);
            }
        }
        sb = appendRecipients(sb, body.getCC(), false);
        sb = appendRecipients(sb, body.getTo(), true);
        if (sb != null) {
            trail.set("cc", sb.toString());
        }
        for (int i=1; i<=Schema.CUSTOM_AUDIT_FIELDS; i++) {
            // set extras
            String field="audit_" + i;
            String val=resolveFieldValue(issue, field, map);
            if (val != null) {
                trail.set(field, val);
            }
        }
        applyAssignable(map, issue, trail);

        // Falls back to the project's default assignee for the new state when no responsible was
        // mailed or the named one lacks project access.
        if (trail.get("responsible") == null) {
            String assignee=(String)map.get("responsible");
            if (assignee == null || !project.getAccess().hasAccess(assignee)) {
                assignee=issue.defaultAssignee(project.getNewState(), null);
            }
            trail.set("responsible", assignee);
        }

        // An urgent mail raises the issue priority, and attachments join the trail before a plain
        // save().
        if (body.isUrgent()) {
            issue.setPriorityUrgent();
        }
        attachFiles(trail);
        issue.setEmailSubmittedTrue();
        issue.save();
    }

    /**
     * Mail from a project address, the mailer's default sender or a polled mailbox counts as
     * system mail.
     */
    private boolean isSystemAddress(EmailAddress emailAddress) {
        return Project.isProjectEmail(emailAddress) || emailAddress.equals(Mailer.getDefaultFromAddress())
            || MailBoxDaemon.isMailBoxEmail(emailAddress);
    }

    /*
     * Append essential/unique email addresses to buffer.
     */
    private StringBuffer appendRecipients(StringBuffer buffer, String addressList,
                                                        boolean skipIfCCNull) {
        // With the flag set, a list holding a single address (no ';') is left out. Each other
        // non-system address is added unless the buffer already contains it as a substring; a null
        // buffer is created on the first address.
        if (skipIfCCNull && addressList != null && addressList.indexOf(';') == -1) {
            return buffer;
        }
        if (addressList != null) {
            String[] addressArray=StringUtil.makeArray(addressList);
            for (int n=0; n<addressArray.length; n++) {
                String address = addressArray[n];
                EmailAddress emailAddress=new EmailAddress(address);
                if (!isSystemAddress(emailAddress)) {
                    if (buffer == null) {
                        buffer=new StringBuffer(address);    
                    } else {
                        if (buffer.indexOf(address) == -1) {
                            buffer.append(';').append(address);
                        }
                    }
                }
            }
        }
        return buffer;
    }
            
    /**
     * Returns true when the mail should be ignored. The quick pass (checkAll false) also checks
     * the relay hosts; the full pass skips that check and passes checkAll to the other rules. The
     * rules run in order and stop at the first failure, which is logged.
     */
    private boolean isFiltered(boolean checkAll) {
        boolean filtered=true;
        MailFilter filter=MailFilter.getFilter();
        String[] prev=body.getReceived();
        filtered = checkAll ||
            filter.isHostAllowed(prev); // host is not checked when checking all
        filtered = filtered && 
            filter.checkMessageSize(rawMessage) &&
            filter.checkFrom(body.getFrom(), checkAll) &&
            filter.checkSubject(body.getSubject(), checkAll) &&
            filter.checkReceived(prev, checkAll) &&
            filter.checkBody(body.getText(), checkAll);
        if (!filtered) {
            Log.warn("Mail filtered, to " + body.getTo() +
                         " from " + body.getFrom() + ':' + ' ' +
                         body.getSubject());
        }
        return !filtered;
    }

    /**
     * Any exception from the issue's value lookup is swallowed and returned as null; callers that
     * test for null then leave the field unchanged.
     */
    private String resolveFieldValue(Issue issue, String field, Map map) {
        String result=null;
        try {
            result=issue.getNewValue(field, map);
        } catch (Exception ignore) {}
        return result;
    }

    /**
     * Picks the assignable field's value: the mailed value if it is one of the field's options,
     * else the default assignee if it is one, else the field default. An issue-level field is
     * written only for an unsaved issue (id 0), and a trail field only when it is still empty.
     */
    private void applyAssignable(Map map, Issue issue, Trail trail) {
        // set assignable field
        Field assignableField=project.getAssignableField();
        if (assignableField == null || defaultAssignee == null) {
            return;
        }
        String assignableFieldName=assignableField.getName();
        String assignableValue=(String)map.get(assignableFieldName);
        if (assignableValue == null ||
            !assignableField.contains(assignableValue)) {
            if (defaultAssignee != null && assignableField.contains(defaultAssignee)) {
                assignableValue = defaultAssignee;
            } else {
                assignableValue = assignableField.getDefault();
            }
        }

        if (project.isIssueField(assignableFieldName)) {
            if (issue.getId() == 0) {
                issue.update(assignableFieldName, assignableValue);
            }
        } else {
            if (trail.get(assignableFieldName) == null) {
                trail.set(assignableFieldName, assignableValue);
            }
        }
    }

    /**
     * Each decoded attachment becomes a File with its name, type and content, and the list is set
     * on the trail; mail without attachments leaves the trail untouched.
     */
    private void attachFiles(Trail trail) {
        Collection files=body.getAttachments();
        if (files == null || files.isEmpty()) {
            return;
        }
        List issueFiles=new ArrayList(files.size());
        Iterator iterator=files.iterator();
        Attachment attachment=null;
        while (iterator.hasNext()) {
            attachment=(Attachment) iterator.next();
            issueFiles.add(new File(attachment.getName(),
                            attachment.getType(), attachment.getContent()));
        }

        trail.setFiles(issueFiles);
    }

    /**
     * Returns how many leading lines form the new message, ending at the first line that holds an
     * Original or Forwarded header, the reply heading or a reply marker. Mail that names no issue
     * keeps all its lines.
     */
    private int findQuoteStart() {

        if ((issueId == 0 && issueIds == null) || heading == null) {
            return lines.length;
        }
        boolean replyHeadingMatchIsPersistent = heading.length() > 0 ? true : false;
        boolean checkForReplyBlock = replyMarkers != null && replyMarkers.length > 0;
        int matchPosition = 0;
        int position = -1;

        int n=0;
        while (n < lines.length) {
            String line = lines[n];
            // Each line is checked for the two headers, then the heading, then each reply marker.
            // When the match starts after column 1, the text before it stays as the last line, so
            // "Thanks -----Original Message-----" becomes "Thanks " and is counted.
            if ((matchPosition = line.indexOf("-----Original Message-----")) == -1 &&
                (matchPosition = line.indexOf("-----Forwarded Message-----")) == -1) {
                if (replyHeadingMatchIsPersistent && 
                        (position=line.indexOf(heading)) != -1) {
                    if (position > 1) {
                        lines[n++] = line.substring(0,position);
                    }
                    return n;
                }
                if (checkForReplyBlock) {
                    String replyMarker = null;
                    for (int i=0; i<replyMarkers.length; i++) {
                        replyMarker=replyMarkers[i];
                        if ((position=line.indexOf(replyMarker)) != -1) {
                            if (position > 1) {
                                lines[n++] = line.substring(0,position);
                            }
                            return n;  
                        }
                    }  
                }
                n++;
                continue;
            }
            // found quote section
            if (matchPosition > 1) {
                lines[n++] = line.substring(0,matchPosition);
            }
            return n;
        }
        return lines.length;
    }

    /**
     * Reads the issue number from the subject. If the project's subject template contains "$id",
     * parsing starts right after the template text that precedes it; otherwise the lowercased
     * subject is searched for the prefixes. The first positive token after that point becomes
     * issueId.
     */
    private void parseSubject(String subject) {
        if (subject != null && subject.length() > 0) {
            int shift=-1;
            String subjectTemplate = project.getEmailTemplate().getSubject();
            if (subjectTemplate != null) {
                int markerPosition = subjectTemplate.indexOf("$id");
                if (markerPosition != -1) {
                    // A template starting with "$id" gives an empty delimiter and a shift of 0,
                    // which skips both the prefix search and the parse below.
                    String delimiter = subjectTemplate.substring(0,markerPosition);
                    shift = subject.indexOf(delimiter);
                    if (shift != -1) {
                        shift += delimiter.length();
                    }
                }
            }
            if (shift == -1) {
                subject=subject.toLowerCase();
                for (int n=0; n<subjectPrefixes.length; n++) {
                    String prefix=subjectPrefixes[n];
                    if ((shift=subject.indexOf(prefix)) != -1) {
                        shift+=prefix.length();
                        break;
                    }
                }
            }
            if (shift > 0) {
                // Example: "Re: Bug #42 printer" lowercases to "re: bug #42 printer"; "bug #" is
                // the first prefix found, at 4, so parsing starts at 9 and the token "42" sets
                // issueId to 42.
                StringTokenizer st=new StringTokenizer(subject.substring(shift), " \t:#,;.()[]");
                while (st.hasMoreTokens()) {
                    issueId=parseIntOrZero(st.nextToken());
                    if (issueId > 0) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Position of "Issue" or, failing that, of "issue"; -1 when neither occurs.
     */
    private int indexOfMarker(String line) {
        int position=line.indexOf("Issue");
        return position != -1 ? position :
            line.indexOf("issue");
    }

    /**
     * The first line with "Issue:" gives a single id that overrides the subject's, and the first
     * valid "Issues:" line, in any case, gives a list of ids followed by optional state words.
     */
    private void parseStateAndIds(Map map) {
        int bodyIssueId=0;
        for (int n=0; n<lines.length; n++) {
            String line=lines[n];
            int matchPosition=indexOfMarker(line);
            // A line mentioning issue but lacking ':' is joined with the next line, so a label
            // wrapped across lines is still found; n advances past the joined line.
            if (matchPosition != -1 && 
                line.indexOf(":") == -1 &&
                n<lines.length-1) {
                line=line+lines[++n];
            }
            int position=0;
            if ((position=line.indexOf("Issue:")) == -1) {
                continue;
            }
            // When the line ends with a digit, findValueLine may append a following line that
            // starts with a digit.
            String match = Character.isDigit(line.charAt(line.length()-1)) ?
                findValueLine(indexOfMarker(line), n, lines, 0) : null;
            if (match != null) {
                line=line+match;
            }
            // Example: "Issue: 57 (open)" trims to "57 (open)" after the label and reads the
            // leading digits 57; only the first "Issue:" line is used.
            bodyIssueId=parseLeadingInt(line, position+"Issue:".length());
            break;
        }
        if (bodyIssueId != 0 && bodyIssueId != issueId) {
            if (issueId != 0) {
                Log.info("The subject names issue " +
                             issueId + ", the body names issue " + bodyIssueId);
            }
            issueId=bodyIssueId;
        }

        // Example: "Issues: 12, 15 closed" gives issueIds {12, 15, 0} and the state "closed". The
        // first token must be a number, and a number after a state word discards the list, so
        // later lines are tried.
        for (int n=0; n<lines.length; n++) {
            String line=lines[n];
            int position=0;
            if ((position=line.toLowerCase().indexOf
                 ("issues:")) != -1) {
                StringTokenizer st=new StringTokenizer(trimAfterDelimiters
                                                          (line, position+
                                                          "issues:".length()), " ,;");
                int tokenCount=st.countTokens();
                if (tokenCount > 0) {
                    issueIds = new int[tokenCount];
                    int id=-1;
                    StringBuffer sb=null;
                    for (int i=0; st.hasMoreTokens(); i++) {
                        String id_s=st.nextToken();
                        id=parseIntOrZero(id_s);
                        if ((i == 0 && id == 0) || 
                            (i > 0 && sb != null && id != 0)) {
                            issueIds=null;
                            break;
                        }
                        issueIds[i]=id;
                        if (i > 0 && id == 0) {
                            if (sb == null) {
                                sb=new StringBuffer();
                            } else {
                                sb.append(' ');
                            }
                            sb.append(id_s);
                        }
                    }
                    if (sb != null) {
                        map.put(Schema.STATE, sb.toString());
                    }
                }
                if (issueIds != null) {
                    break;
                }
            }
        }
        // A list with one entry is the single-issue case: its id replaces issueId when nonzero,
        // and the list is cleared. "Issues: 7 closed" keeps two entries, {7, 0}, and stays a list.
        if (issueIds != null && issueIds.length == 1) {
            if (issueIds[0] != 0) {
                issueId = issueIds[0];
            }
            issueIds=null;
        }
    }

    /**
     * Looks at most two lines past index for one starting with a digit, skipping blank or missing
     * lines. With no column given, a leading "> " quote prefix is stripped; otherwise that many
     * characters are cut from the front. A nonblank line not starting with a digit ends the search
     * with null.
     */
    private String findValueLine(int matchPosition, int index, 
                                      String[] lines, int counter) {
        if (counter >= 2 || index >= lines.length-1) {
            return null;
        }
        String line=lines[++index];
        if (line != null) {
            if (matchPosition == -1 && line.length() > 0 &&
                line.charAt(0) == '>') {
                matchPosition=line.indexOf("> ");
                if (matchPosition != -1) {
                    matchPosition+=2;
                }
            }
            if (matchPosition > 0) {
                line = matchPosition > line.length() ? null :
                    line.substring(matchPosition);
            }
        }
        if (line != null && line.length() > 0 &&
            Character.isDigit(line.charAt(0))) {
            return line;
        }
        if (line != null && (line == null || line.trim().length() != 0)) {
            return null;
        } else {
            return findValueLine(matchPosition, index, lines, ++counter);
        }
    }

    /**
     * Splits the new-message lines into field assignments and comment. A line whose '$' comes
     * before '=' names a field up to the next '$' or the '=', so "$priority$ = high" yields
     * priority and high. $issue$ sets issueId only when none was found yet, enabled fields and cc
     * go into the map, and all other lines form the comment.
     */
    private void parseFields(Map map) {
        StringBuffer comment=new StringBuffer();
        for (int i=0; i<bodyLineCount; i++) {
            String line=lines[i];
            int openPosition=line.indexOf('$');
            int sepPosition=line.indexOf('=');
            if (openPosition != -1 && sepPosition > openPosition) {
                int closePosition=line.indexOf('$', openPosition+1);
                if (closePosition == -1 || closePosition > sepPosition) {
                    closePosition=sepPosition;
                }
                String field=resolveFieldName(line.substring(openPosition+1, closePosition).trim());
                if ("id".equals(field) && issueId == 0) {
                    String issueId_s=line.substring(sepPosition+1).trim();
                    if (issueId_s.length() > 0) {
                        issueId=parseIntOrZero(issueId_s);
                    }
                } else if (project.isFieldEnabled(field)) {
                    String value=HtmlParser.sanitize(line.substring(sepPosition+1).trim());
                    if (value != null && value.length() > 0) {
                        map.put(field, value);
                    }
                } else {
                    if (field.equalsIgnoreCase("cc")) {
                        String value=HtmlParser.sanitize(line.substring(sepPosition+1).trim());
                        if (value != null && value.length() > 0) {
                            map.put("cc", value);
                        }
                    } else {
                        comment.append(line).append(lineSeparator);
                    }
                }
            } else {
                comment.append(line).append(lineSeparator);
            }
        }
        // The comment is trimmed, sanitized and stored as detail when nonempty; a table opened
        // with <table and <td but never closed gets closing tags appended.
        String commentString=comment.toString();
        commentString=HtmlParser.sanitize(commentString.trim());
        if (commentString != null && commentString.length() > 0) {
            if (commentString.indexOf('<') != -1 &&
                commentString.indexOf('>') != -1) {
                String tmp=commentString.toLowerCase();
                if (tmp.indexOf("<table") != -1 &&
                    tmp.indexOf("<td") != -1 &&
                    tmp.indexOf("</td>") == -1 &&
                    tmp.indexOf("</table>") == -1) {
                    commentString +="</td></tr></table>";
                }
            }
            map.put("detail", commentString);
        }
    }

    /**
     * Matches a mailed name to a project field: "issue" maps to id, then an exact name, then a
     * case-insensitive name, then a case-insensitive field label; an unmatched name is returned
     * unchanged.
     */
    private String resolveFieldName(String field) {
        if ("issue".equalsIgnoreCase(field)) {
            return "id";
        }
        String[] fields=project.getFields();
        for (int i=0; i<fields.length; i++) {
            String fieldName=fields[i];
            if (fieldName.equals(field)) {
                return fieldName;
            }
        }
        for (int i=0; i<fields.length; i++) {
            String fieldName=fields[i];
            if (fieldName.equalsIgnoreCase(field)) {
                return fieldName;
            }
        }
        if (project.getFieldBase() == null) {
            return field;
        }
        for (int i=0; i<fields.length; i++) {
            String fieldName=fields[i];
            String label=project.getFieldBase().getLabel(fieldName);
            if (label.equalsIgnoreCase(field)) {
                return fieldName;
            }
        }
        return field;
    }

    /**
     * Parses the text before the first space; anything non-numeric gives 0, so "42 printer" gives
     * 42 and "abc" gives 0.
     */
    private int parseIntOrZero(String line) {
        int value=0;
        try {
            int position=line.indexOf(' ');
            if (position != -1) {
                line = line.substring(0, position);
            }
            value=Integer.parseInt(line);
        } catch (NumberFormatException ignore) {}
        return value;
    }

    /**
     * Reads only the digits at the start of the trimmed text; with none, parsing the empty string
     * fails and 0 is returned.
     */
    private int parseLeadingInt(String line, int startPosition) {
        int value=0;
        char[] lineChars=trimAfterDelimiters(line, startPosition).toCharArray();
        StringBuffer digits=new StringBuffer();
        for (int n=0; n<lineChars.length; n++) {
            char c=lineChars[n];
            if (!Character.isDigit(c)) {
                break;
            }
            digits.append(c);
        }
        try {
            value=Integer.parseInt(digits.toString());
        } catch (NumberFormatException ignore) {}
        return value;
    }

    /**
     * Takes the text from start and cuts it at the first quote, apostrophe, '<', '>', tab or form
     * feed, then drops one leading space; " 12, 15 <a>" becomes "12, 15 ".
     */
    private String trimAfterDelimiters(String line, int start) {
        line=line.substring(start);
        int position=line.indexOf('"');
        if (position != -1) {
            line = line.substring(0, position);
        }
        position=line.indexOf('\'');
        if (position != -1) {
            line = line.substring(0, position);
        }
        position=line.indexOf('<');
        if (position != -1) {
            line = line.substring(0, position);
        }
        position=line.indexOf('>');
        if (position != -1) {
            line = line.substring(0, position);
        }
        position=line.indexOf('\t');
        if (position != -1) {
            line = line.substring(0, position);
        }
        position=line.indexOf('\f');
        if (position != -1) {
            line = line.substring(0, position);
        }
        if (line.length()>0 && line.charAt(0) == ' ') {
            line = line.substring(1);
        }
        return line;
    }

    /**
     * Command-line check of the parsing steps for a mail file (default mail.txt) in a project
     * (default demo), run in the same order as save(); nothing is stored. The two filter lines
     * print true when the mail would be ignored.
     */
    public static void main(String[] args) throws Exception {
        String filename = args == null || 
            args.length <= 0 || args[0].trim().length() <= 0 ? 
            "mail.txt" 
            : args[0];
        String projectId=args == null || args.length <= 1 ? 
            "demo" : 
            args[1];
        String text_message=FileUtil.read(filename,null);
        EmailedIssue message=new EmailedIssue(projectId, null, text_message);
        System.out.println("Address: " + 
                message.body.getEmailAddress().getAddress());
        System.out.println("System address: " +
                message.isSystemAddress(message.body.getEmailAddress()));
        message.parseSubject(message.body.getSubject());
        System.out.println("Issue of the subject: " 
                           + message.issueId);
        HashMap map=new HashMap();
        message.parseStateAndIds(map);
        System.out.println("Issue of the body: " 
                           + message.issueId);   
        message.bodyLineCount=message.findQuoteStart();     
        System.out.println("Body lines: " +
                message.bodyLineCount);
        message.parseFields(map);
        Iterator attachmentIterator=message.body.getAttachments().iterator();
        System.out.println("Attachments:");
        while (attachmentIterator.hasNext()) {
            Attachment attachment=(Attachment)attachmentIterator.next();
            System.out.println("  name: " +
                           attachment.getName());
            System.out.println("  type: " +
                           attachment.getType());
        }
        System.out.println("Filtered: "+
                message.isFiltered(false));
        System.out.println("Filtered (all rules): "+
                message.isFiltered(true));
    }

    // XOR-decodes an obfuscated string constant
    private static String decodeString(String src) {
        char[] buf = src.toCharArray();
        int len = buf.length;
        int i = 0;
        boolean checkEnd = len > 1;
        while (true) {
            if (checkEnd) {
                if (i >= len) {
                    return new String(buf);
                }
                checkEnd = false;
                continue;
            }
            char[] buf2 = buf;
            int n2 = i;
            while (true) {
                char c = buf2[n2];
                int n;
                switch (i % 5) {
                    case 0:
                        n = 105;
                        break;
                    case 1:
                        n = 53;
                        break;
                    case 2:
                        n = 43;
                        break;
                    case 3:
                        n = 109;
                        break;
                    default:
                        n = 95;
                        break;
                }
                buf2[n2] = (char) (c ^ n);
                ++i;
                if (len != 0) {
                    checkEnd = true;
                    break;
                }
                buf2 = buf;
                n2 = len;
            }
        }
    }

}
