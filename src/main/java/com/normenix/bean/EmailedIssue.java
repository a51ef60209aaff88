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

    protected static final String heading = StringUtil.truncate(
                         Label.getInstance().getRaw
                         (decodeString("")), 72);

    private final static String[] replyMarkers = StringUtil.makeArray
                         (Label.getInstance().getRaw
                         (decodeString("")),
                          "");
    private final static String marker="";

    private final static String[] subjectPrefixes={
                         decodeString(""),
                         decodeString(""),
                         decodeString(""),
                         decodeString(""),
                         decodeString(""),
                         decodeString(""),
                         decodeString(""),
                         decodeString(""),                                                  
                         decodeString(""),
                         decodeString(""),
                         decodeString(""),
                         decodeString(""),
                         decodeString(""),                         
                         decodeString(""),
                         decodeString(""),                         
                         decodeString(""),                         
                         decodeString(""),                         
                         decodeString(""),
                         decodeString("") 
                        };

    private final static String replyHeader="";
    private final static String forwardHeader="";
    private final static String signatureMarker="";
    private final static String quoteMarker="";

    private final static String separator="";

    private final static String defaultTemplateSubject=MessageCode.get
                         (decodeString(""));
    private final static String notifySubject=MessageCode.get
                         (decodeString(""));

    private String projectId;
    private String defaultAssignee;

    private byte[] rawMessage;
    private MailBody body;
    private Project project;
    private String[] lines;
    private int bodyLineCount;
    private int issueId;

    private int[] issueIds;

    private static boolean ignoreAuthorCheck = SystemProperties.getPropertyAsBoolean
                         (decodeString(""), false);

    private static boolean publicAccessOverride =SystemProperties.getPropertyAsBoolean
                         (decodeString(""), false);

    private static boolean includeHeader = SystemProperties.getPropertyAsBoolean
                         (decodeString(""), false);

    private static boolean notifyOnSave = SystemProperties.getPropertyAsBoolean
                         (decodeString(""), false);

    private final static String lineSeparator =System.getProperty
                         (decodeString(""));

    /**
     * Constructs emailed issue.
     *
     * @param projectId project ID
     * @param defaultAssignee (optional) default assignee
     * @param rawMessage raw (not yet multi-part decoded) message
     */
    public EmailedIssue(String projectId, String defaultAssignee,
                                                   String rawMessage) {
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

    private void initialize(String projectId, String defaultAssignee,
                                                 byte[] rawMessage) 
                                                 throws Exception {
        this.projectId = projectId;
        this.defaultAssignee = defaultAssignee;
        project=Project.getInstance(projectId);
        if (!project.isPersisted()) {
            Project.removeFromMemory(projectId);
            project=null;
            StringBuffer sb = new StringBuffer(decodeString(""));
            sb.insert(9, projectId);
            throw new Exception(sb.toString());
        }
        this.rawMessage=rawMessage;
        body=new MailBody(rawMessage);
        lines=StringUtil.makeLines(body.getText());
    }

    /**
     * Saves (creates, updates or ignores) emailed issue.
     */
    public void save() {
        if (body == null) {
            Log.warn(decodeString(""));
            rejectMail();
            return;
        }
        if (isSystemAddress(body.getEmailAddress())) {
            // ignore mail sent by the system itself
            Log.warn(decodeString("") + body.getEmailAddress());
            return;
        }
        if (isFiltered(false)) {
            // ignore filtered mail
            return;
        }
        ConnectionPool.getPool(decodeString("")).refresh();
        boolean isSystemUser = UserManager.isSystemUser(body.getEmailAddress(), project);
        try {
            Map map = new HashMap();
            parseSubject(body.getSubject());
            parseStateAndIds(map);
            bodyLineCount=findQuoteStart();
            parseFields(map);
            Set groupSet=null;
            if (isSystemUser) {
                groupSet = Group.getGroup(project, body.getUser());
            }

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
                        Log.info(decodeString("") +
                                     body.getUser() + '/' + body.getFrom() +
                                     decodeString("") + projectId + ':' + id +
                                     decodeString("") + e.toString());
                        continue;
                    } catch (DBException e) {
                        Log.error(decodeString("") +
                                     body.getUser() + '/' + body.getFrom() +
                                     decodeString("") + projectId + ':' + id, e);
                        continue;
                    }
                    Trail trail=createTrail(issue);
                    issue.addTrail(trail);

                    applyMessageDate(trail);

                    trail.set(decodeString(""), body.getUser());

                    String rawNotifyAddress = (String)map.get(decodeString(""));
                    if (rawNotifyAddress == null) {
                        rawNotifyAddress = decodeString("");
                    }
                    trail.set(decodeString(""), rawNotifyAddress);
                    trail.set(groupSet, trail.get(Schema.STATE), (String)map.get
                              (Schema.STATE), trail.get(decodeString("")), 
                              (String)map.get
                              (decodeString("")), isAutoAssigned);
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
                                    String requestor=trails[i].get(decodeString(""));
                                    if (requestor != null) {
                                        permission=requestor.toUpperCase().indexOf
                                                  (emailAddress) != -1;
                                        if (permission) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        if (!permission) {
                            StringBuffer message = new StringBuffer(decodeString(""));
                            message.append(originalAuthor);
                            message.append(decodeString(""));
                            message.append(projectId);
                            message.append(':');
                            message.append(issueId);
                            message.append(')');
                            throw new PermissionException(message.toString());
                        }
                    }
                    Trail trail=createTrail(issue);
                    trail.set(groupSet, trail.get(Schema.STATE),
                              (String)map.get(Schema.STATE),
                              trail.get(decodeString("")), 
                              (String)map.get
                              (decodeString("")), isAutoAssigned);
                    map.put(Schema.STATE, trail.get(Schema.STATE));

                    Object requestor=null;
                    for (int i=0; i<61; i++) {
                        String fieldName=FieldID.getName(i);
                        issue.update(fieldName, resolveFieldValue(issue, fieldName, map));
                    }

                    if (isSystemUser) { 
                        trail.set(decodeString(""), body.getUser());
                        applyMessageDate(trail);
                    } else {
                        if (notifyOnSave ||
                                  !trail.get(decodeString("")).equals(body.getName())) {
                            applyMessageDate(trail);
                        } else { 
                            // same author - set 1s after the previous trail
                            trail.setDate(trail.getDate()+1000);
                        }
                        trail.set(decodeString(""), body.getName());
                    }

                    //check if subject changed
                    String mappedSubject = (String)map.get(decodeString(""));
                    StringBuffer updatedSubject = mappedSubject != null ?
                                                  new StringBuffer
                                                  (mappedSubject) : null;
                                                  String subject=body.getSubject();
                                                  String baseSubject=issue.get(decodeString(""));
                                                  if (subject != null && !subject.equals(baseSubject)) {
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
                                                      updatedSubject=new StringBuffer(decodeString(""));
                                                  }
                                                  if (trail.getDate() != 0) {
                                                      updatedSubject.insert(0, lineSeparator).
                                                          insert(0, new Date(System.currentTimeMillis()));
                                                  }
                                                  trail.set(decodeString(""), updatedSubject.toString());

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
                                                  String originalAuthor=(String)map.get(decodeString(""));
                                                  if (originalAuthor != null) {
                                                      trail.set(decodeString(""), originalAuthor);
                                                  } else if (project.getNotifyOriginalAuthor()) {
                                                      trail.set(decodeString(""),
                                                                issue.getCCWithOriginalAuthor(body.getAddress()));
                                                  } else {
                                                      trail.set(decodeString(""), 
                                                                issue.getBase(decodeString("")));
                                                  }
                                                  for (int i=1; i<=60; i++) {
                                                      // set extras
                                                      String fieldId=decodeString("") + i;
                                                      String fieldValue=resolveFieldValue(issue, fieldId, map);
                                                      if (fieldValue != null) {
                                                          trail.set(fieldId, fieldValue);
                                                      }
                                                  }

                                                  issue.addTrail(trail);
                                                  attachFiles(trail);

                                                  applyAssignable(map, issue, trail);
                                                  issue.setNoEmailToCC(Boolean.TRUE.equals(project.getEnableDefaultNotSendCCMail()));
                                                  issue.setEmailSubmittedTrue();
                                                  issue.save(true);
                                                  return;
                } catch (InfoException e) {
                    Log.warn(decodeString("") +
                                 body.getUser() + '/' + body.getFrom() +
                                 decodeString("") + issueId +
                                 decodeString("") + e.getMessage());
                    createOrUpdateIssue(map, isSystemUser, true);
                    return;
                }
            }

            if (!isFiltered(true)) {
                checkPermission(project, 0, body.getUser(), groupSet);
                createOrUpdateIssue(map, isSystemUser, false);
            }
        } catch (PermissionException e) {
            Log.warn(decodeString("") +
                         decodeString("") + body.getFrom() +
                         decodeString("") +
                         body.getUser() + '.' + ' ' + e.getMessage());
            sendNotification(body.getAddress());
        } catch (Exception e) {
            Log.error(decodeString(""), e);
            rejectMail();
        }
    }

    private void applyMessageDate(Trail trail) {
        if (body.getDate() != null) {
            trail.setDate(body.getDate().getTime());
        } else {
            trail.setDate(0L);
        }
    }

    private Trail createTrail(Issue issue) {
        Trail trail=new Trail(issue);

        Trail stub=issue.getLastTrail();
        trail.set(decodeString(""), stub.get(decodeString("")));
        trail.set(decodeString(""), stub.get(decodeString("")));
        trail.setDate(stub.getDate());
        for (int i=0; i<Schema.TRAIL_FIELDS.length; i++) {
            String field=Schema.TRAIL_FIELDS[i];
            trail.set(field, stub.get(field));
        }
        for (int i=1; i<=60; i++) {
            String fieldId = decodeString("") + i;
            Field field=issue.getProject().getField(fieldId);
            if (Trail.isFieldCarryOver(i) || field.isMenuField() ||
                field.isMultiSelectField() || field.isUserField() || 
                field.isComboField()) {
                trail.set(fieldId, stub.get(fieldId));
            }
        }

        return trail;
    }

    private String stripPrefix(String subject, String baseSubject) {
        int contentStart=subject.indexOf(baseSubject);
        if (contentStart > 0) {
            // assert that properly prefixed
            int markerPosition=subject.indexOf(':');
            if (markerPosition > 0 && markerPosition < contentStart) {
                int prefixEnd=subject.indexOf(' ', markerPosition);
                if (prefixEnd > markerPosition && prefixEnd < contentStart) {
                    subject=subject.substring(prefixEnd+1);
                }
            }
        }
        return subject;
    }

    private void checkPermission(Project project, int issueId, String userId,
                                                Set groupSet) throws PermissionException {
        if (issueId == 0 && (publicAccessOverride  || project.isPublic())) {
            return;
        }
        if (!Permission.saveAllowed(project, issueId, userId, groupSet)) {
            StringBuffer errorMessage = new StringBuffer();
            if (issueId == 0) {    
                errorMessage.append(decodeString("")).append 
                             (project.getId()).append
                             (decodeString(""));
            } else {
                errorMessage.append(decodeString("")).append 
                             (project.getId()).append(':').append(issueId).append(')');
            }
            throw new PermissionException(errorMessage.toString());
        }
    }

    private void sendNotification(String inputAddress) {
        if (rawMessage == null || rawMessage.length == 0) {
            return;
        }
        StringBuffer message=null;
        if (body == null) {
            message=new StringBuffer(decodeString("")).append
                          (new String(rawMessage));
        } else {
            message=new StringBuffer(decodeString(""))
                .append(decodeString("")).append(body.getFrom()).append('\n')
                .append(decodeString("")).append(body.getDate()).append('\n')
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
        if (emailAddressList.isEmpty() && inputAddress == null) {
            inputAddress = SystemAdmin.getEmail();
        }
        if (inputAddress != null) {
            emailAddressList.add(inputAddress);
        }
        try {
            mailer.send(project.getEmailTemplate().getAddress(), 
                        emailAddressList, subject, message.toString(), false);
        } catch (Exception e) {
            Log.error(e);
        }
    }

    private void rejectMail() {
        sendNotification((String)null);
    }

    private void createOrUpdateIssue(Map map, boolean isSystemUser, boolean autoAssigned) 
                                                throws DBException, InfoException {
        String baseSubject=(String) map.get(decodeString(""));
        if (baseSubject == null) {
            baseSubject = body.getSubject();
            if (baseSubject == null || baseSubject.trim().length() == 0) {
                baseSubject=decodeString("");
            }
        }
        String[] subjects=StringUtil.splitUTF8(baseSubject, 255,
                      decodeString(""), true);
        baseSubject = subjects[0]; // truncate subject
        Issue issue=null;
        if (!autoAssigned && ((body.getTo() != null && body.getCC() != null) ||
                              (body.getTo() != null && body.getTo().indexOf(';') != -1) ||
                              (body.getCC() != null && body.getCC().indexOf(';') != -1)) &&
                body.getAddress() != null && body.getAddress().indexOf('@') != -1 &&
                body.getSubject() != null && body.getSubject().length() > 4 &&
                (body.getSubject().startsWith(decodeString("")) || 
                 body.getSubject().startsWith(decodeString("")) || 
                 body.getSubject().startsWith(decodeString("")))) {
            // message seems to be a reply - look for the issue it answers
            String searchSubject = baseSubject;
            if (baseSubject.startsWith(decodeString("")) ||
                baseSubject.startsWith(decodeString("")) ||
                baseSubject.startsWith(decodeString(""))) {
                searchSubject = baseSubject.substring(4);
            }
            String searchAddress="" + body.getAddress() + "";
            Issue[] issueList=QueryEntity.doQuery(project, 
                    "" +
                    searchSubject, searchAddress);
            if (issueList != null && issueList.length != 0) {
                String allAddresses = body.getAddress() + "" +
                    body.getTo() + "" + body.getCC();
                subjectLoop:
                    for (int i=0; i<issueList.length; i++) {
                        String[] addressArray=StringUtil.makeArray(issueList[i].getLastTrail().get
                              (decodeString("")), decodeString(""));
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
        Trail trail;
        if (issue == null) {
            issue=new Issue(project);
            trail = new Trail(issue);
        } else {
            trail = createTrail(issue);
        }
        issue.addTrail(trail);

        applyMessageDate(trail);

        if (autoAssigned || trail.get(Schema.STATE) == null) {
            trail.set(Schema.STATE, project.getNewState());
        }
        if (issue.getBase(decodeString("")) == null) {
            issue.set(decodeString(""), baseSubject);
        }
        for (int i=0; i<61; i++) {
            String field=FieldID.getName(i);
            String val=resolveFieldValue(issue, field, map);
            if (val != null) {
                issue.set(field, val);
            }
        }
        if (isSystemUser) {
            trail.set(decodeString(""), body.getUser());
        } else {
            trail.set(decodeString(""), body.getName());
        }
        String comment=(String) map.get(decodeString(""));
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
            comment=decodeString("");
        }
        trail.set(decodeString(""), comment);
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
        String notify=(String)map.get(decodeString(""));
        String address=body.getAddress();
        StringBuffer sb = null;
        if (address != null && !isSystemUser) {
            address = decodeString("") + address;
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
            trail.set(decodeString(""), sb.toString());
        }
        for (int i=1; i<=60; i++) {
            // set extras
            String field=decodeString("") + i;
            String val=resolveFieldValue(issue, field, map);
            if (val != null) {
                trail.set(field, val);
            }
        }
        applyAssignable(map, issue, trail);

        if (trail.get(decodeString("")) == null) {
            String assignee=(String)map.get(decodeString(""));
            if (assignee == null || !project.getAccess().hasAccess(assignee)) {
                assignee=issue.defaultAssignee(project.getNewState(), null);
            }
            trail.set(decodeString(""), assignee);
        }

        if (body.isUrgent()) {
            issue.setPriorityUrgent();
        }
        attachFiles(trail);
        issue.setEmailSubmittedTrue();
        issue.save();
    }

    private boolean isSystemAddress(EmailAddress emailAddress) {
        return Project.isProjectEmail(emailAddress) || emailAddress.equals(Mailer.getDefaultFromAddress())
            || MailBoxDaemon.isMailBoxEmail(emailAddress);
    }

    /*
     * Append essential/unique email addresses to buffer.
     */
    private StringBuffer appendRecipients(StringBuffer buffer, String addressList,
                                                        boolean skipIfCCNull) {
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
            Log.warn(decodeString("") + body.getTo() +
                         decodeString("") + body.getFrom() + ':' + ' ' +
                         body.getSubject());
        }
        return !filtered;
    }

    private String resolveFieldValue(Issue issue, String field, Map map) {
        String result=null;
        try {
            result=issue.getNewValue(field, map);
        } catch (Exception ignore) {}
        return result;
    }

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

    private void attachFiles(Trail trail) {
        Collection files=body.getAttachments();
        if (files == null || files.isEmpty()) {
            return;
        }
        List issueFiles=new ArrayList(files.size());
        Iterator iterator=files.iterator();
        Attachment emailFiles=null;
        while (iterator.hasNext()) {
            emailFiles=(Attachment) iterator.next();
            issueFiles.add(new File(emailFiles.getName(),
                            emailFiles.getType(), emailFiles.getContent()));
        }

        trail.setFiles(issueFiles);
    }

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
            if ((matchPosition = line.indexOf(decodeString(""))) == -1 &&
                (matchPosition = line.indexOf(decodeString(""))) == -1) {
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

    private void parseSubject(String subject) {
        if (subject != null && subject.length() > 0) {
            int shift=-1;
            String subjectTemplate = project.getEmailTemplate().getSubject();
            if (subjectTemplate != null) {
                int markerPosition = subjectTemplate.indexOf(decodeString(""));
                if (markerPosition != -1) {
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
                StringTokenizer st=new StringTokenizer(subject.substring(shift), decodeString(""));
                while (st.hasMoreTokens()) {
                    issueId=parseIntOrZero(st.nextToken());
                    if (issueId > 0) {
                        break;
                    }
                }
            }
        }
    }

    private int indexOfMarker(String line) {
        int position=line.indexOf(decodeString(""));
        return position != -1 ? position :
            line.indexOf(decodeString(""));
    }

    private void parseStateAndIds(Map map) {
        int state=0;
        for (int n=0; n<lines.length; n++) {
            String line=lines[n];
            int matchPosition=indexOfMarker(line);
            if (matchPosition != -1 && 
                line.indexOf(decodeString("")) == -1 &&
                n<lines.length-1) {
                line=line+lines[++n];
            }
            int position=0;
            if ((position=line.indexOf(decodeString(""))) == -1) {
                continue;
            }
            String match = Character.isDigit(line.charAt(line.length()-1)) ?
                findValueLine(indexOfMarker(line), n, lines, 0) : null;
            if (match != null) {
                line=line+match;
            }
            state=parseLeadingInt(line, position+decodeString("").length());
            break;
        }
        if (state != 0 && state != issueId) {
            if (issueId != 0) {
                Log.info(decodeString("") +
                             issueId + decodeString("") + state);
            }
            issueId=state;
        }

        for (int n=0; n<lines.length; n++) {
            String line=lines[n];
            int position=0;
            if ((position=line.toLowerCase().indexOf
                 (decodeString(""))) != -1) {
                StringTokenizer st=new StringTokenizer(trimAfterDelimiters
                                                          (line, position+
                                                          decodeString("").length()), decodeString(""));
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
        if (issueIds != null && issueIds.length == 1) {
            if (issueIds[0] != 0) {
                issueId = issueIds[0];
            }
            issueIds=null;
        }
    }

    private String findValueLine(int matchPosition, int index, 
                                      String[] lines, int counter) {
        if (counter >= 2 || index >= lines.length-1) {
            return null;
        }
        String line=lines[++index];
        if (line != null) {
            if (matchPosition == -1 && line.length() > 0 &&
                line.charAt(0) == '>') {
                matchPosition=line.indexOf(decodeString(""));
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
                if (decodeString("").equals(field) && issueId == 0) {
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
                    if (field.equalsIgnoreCase(decodeString(""))) {
                        String value=HtmlParser.sanitize(line.substring(sepPosition+1).trim());
                        if (value != null && value.length() > 0) {
                            map.put(decodeString(""), value);
                        }
                    } else {
                        comment.append(line).append(lineSeparator);
                    }
                }
            } else {
                comment.append(line).append(lineSeparator);
            }
        }
        String commentString=comment.toString();
        commentString=HtmlParser.sanitize(commentString.trim());
        if (commentString != null && commentString.length() > 0) {
            if (commentString.indexOf('<') != -1 &&
                commentString.indexOf('>') != -1) {
                String tmp=commentString.toLowerCase();
                if (tmp.indexOf(decodeString("")) != -1 &&
                    tmp.indexOf(decodeString("")) != -1 &&
                    tmp.indexOf(decodeString("")) == -1 &&
                    tmp.indexOf(decodeString("")) == -1) {
                    commentString +=decodeString("");
                }
            }
            map.put(decodeString(""), commentString);
        }
    }

    private String resolveFieldName(String field) {
        if (decodeString("").equalsIgnoreCase(field)) {
            return decodeString("");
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

    private int parseLeadingInt(String line, int startPosition) {
        int value=0;
        char[] lineChars=trimAfterDelimiters(line, startPosition).toCharArray();
        StringBuffer digits=new StringBuffer();
        for (int n=0; n<lineChars.length; n++) {
            char card=lineChars[n];
            if (!Character.isDigit(card)) {
                break;
            }
            digits.append(card);
        }
        try {
            value=Integer.parseInt(digits.toString());
        } catch (NumberFormatException ignore) {}
        return value;
    }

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

    public static void main(String[] args) throws Exception {
        String filename = args == null || 
            args.length <= 0 || args[0].trim().length() <= 0 ? 
            decodeString("") 
            : args[0];
        String projectId=args == null || args.length <= 1 ? 
            decodeString("") : 
            args[1];
        String text_message=FileUtil.read(filename,null);
        EmailedIssue message=new EmailedIssue(projectId, null, text_message);
        System.out.println(decodeString("") + 
                message.body.getEmailAddress().getAddress());
        System.out.println(decodeString("") +
                message.isSystemAddress(message.body.getEmailAddress()));
        message.parseSubject(message.body.getSubject());
        System.out.println(decodeString("") 
                           + message.issueId);
        HashMap map=new HashMap();
        message.parseStateAndIds(map);
        System.out.println(decodeString("") 
                           + message.issueId);   
        message.bodyLineCount=message.findQuoteStart();     
        System.out.println(decodeString("") +
                message.bodyLineCount);
        message.parseFields(map);
        Iterator attachmentIterator=message.body.getAttachments().iterator();
        System.out.println(decodeString(""));
        while (attachmentIterator.hasNext()) {
            Attachment attachment=(Attachment)attachmentIterator.next();
            System.out.println(decodeString("") +
                           attachment.getName());
            System.out.println(decodeString("") +
                           attachment.getType());
        }
        System.out.println(decodeString("")+
                message.isFiltered(false));
        System.out.println(decodeString("")+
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
