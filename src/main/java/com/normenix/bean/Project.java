/*
 * Keeps one Project object per project id in a shared concurrent cache, loading each from
 * ProjectEntity when first requested and reloading it under its own lock once it has been marked
 * expired. Each project holds plain settings and creates its helpers (field base, field set, field
 * order, access, workflow, assignment, escalation, templates) on first use. setup() derives the
 * per-role field lists, issue fields and states from those helpers, and setupDeniedFields() turns
 * them into a per-group map of denied fields that the column, report and sort lookups filter by.
 * Field lookups merge a field's own options with options stored under keys built from parent field
 * values. The nested Edition class reads licence limits and feature switches once, keeping
 * defaults when any check fails.
 */
package com.normenix.bean;

import com.normenix.VersionUID;
import com.normenix.security.internal.LicenseManager;
import com.normenix.util.StringUtil;
import com.normenix.mail.EmailAddress;
import com.normenix.mail.EmailTemplate;
import com.normenix.persistence.DBException;
import com.normenix.persistence.ProjectEntity;
import com.normenix.persistence.Sequence;
import com.normenix.util.ArrayUtil;
import com.normenix.util.DynamicField;
import com.normenix.util.Field;
import com.normenix.util.InfoException;
import com.normenix.util.Label;
import com.normenix.util.Reloadable;
import com.normenix.util.SortedField;
import com.normenix.util.SystemProperties;
import com.normenix.util.log.Log;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Project extends Reloadable implements Schema {
    /**
     * Each static flag is read from system properties once, when the class is loaded, and is false
     * when the property is absent; later changes to the property do not reach these values.
     */
    private static boolean notifyOriginalAuthor =
            SystemProperties.getPropertyAsBoolean("notify.originator", false);

    private static boolean enableDescEditButton =
            SystemProperties.getPropertyAsBoolean("detail.edit.button", false);

    private static boolean alwaysShowOriginalAuthor =
            SystemProperties.getPropertyAsBoolean("originator.show", false);

    private static boolean enableEmailGroupRestriction =
            SystemProperties.getPropertyAsBoolean("email.group.restriction", false);

    private static boolean enableOriginalAuthorGroup =
            SystemProperties.getPropertyAsBoolean("originator.group", false);

    private static boolean showLastTrailValue =
            SystemProperties.getPropertyAsBoolean("trail.last.value", false);

    private static boolean enableTopSubmitButton =
            SystemProperties.getPropertyAsBoolean("submit.button.top", false);

    private static boolean enableMoveButton =
            SystemProperties.getPropertyAsBoolean("move.button", false);

    private static boolean noAuthorField =
            SystemProperties.getPropertyAsBoolean("author.field.hidden", false);

    private static boolean noDeleteButton =
            SystemProperties.getPropertyAsBoolean("delete.button.hidden", false);

    private static boolean enableLockToEdit =
            SystemProperties.getPropertyAsBoolean("lock.to.edit", false);

    private static boolean enableCursorFocus =
            SystemProperties.getPropertyAsBoolean("cursor.focus", false);

    private static boolean enableSelectProjectsForReport =
            SystemProperties.getPropertyAsBoolean("report.projects.select", false);

    /**
     * Held as a Boolean and left null when the property is unset, so callers of
     * getEnableDefaultNotSendCCMail can tell an unconfigured setting apart from an explicit false.
     */
    private static Boolean enableDefaultNotSendCCMail =
            SystemProperties.getPropertyAsBooleanOrNull("cc.mail.off");

    private static final String emptyConstA = "";
    private static final String emptyConstB = "";

    /**
     * Shared by every thread and keyed by project id. getInstance adds entries, removeFromMemory
     * and removeProject drop them, and isProjectEmail scans them; values are cast back to Project
     * on every read.
     */
    private static final ConcurrentHashMap entityCache = new ConcurrentHashMap();

    private String id;
    private String name;
    private String group;
    private String type;
    private String desc;
    private String url;
    private EmailAddress projectEmail;
    /**
     * When positive, save() resets this project's "issue" sequence to this value after the record
     * is written.
     */
    private int ssn;
    private String announcement;
    private boolean noEmailByDefault;

    /**
     * Set only by delete(); it makes isLoaded() false while the object may still be held by
     * callers.
     */
    private boolean deleted = false;
    /**
     * True only after ProjectEntity.load and setupDeniedFields both succeed in init(), or after a
     * successful save().
     */
    private boolean persisted = false;
    private boolean active = true;
    private boolean publicFlag = false;
    private String closedState;
    private String newState;
    private String priorityField;
    private String priorityUrgent;

    private FieldBase fieldBase;
    private FieldSet fieldSet;
    private FieldOrder fieldOrder;
    private FieldEdit fieldEdit;
    private Access access;
    private Assignment assignment;
    private Escalation escalation;
    private Workflow workflow;
    private ProjectTheme theme;
    private ProjectEmailTemplate emailTemplate;
    private ProjectEmailTemplate ackTemplate;
    private Set issueFields;
    private String[] controlledFieldList;
    /**
     * Volatile because setupDeniedFields builds a new map and swaps it in with one write, so
     * deniedFields in another thread sees either the previous complete map or the new one.
     */
    private volatile Map deniedFieldsMap;
    /**
     * The field-list caches below are filled by setup() and stay null until it runs; the column,
     * report and sort lookups read them without rebuilding.
     */
    private String[] columnFieldCache;
    private String[] reportFieldCache;
    private String[] hiddenReportFields;
    private String[] defaultShowColumns;
    private String[] defaultReportFields;
    private String[] sortFieldCache;
    private String[] groups;
    /**
     * Names of enabled custom and audit fields whose Field reports a responsible type; null when
     * there are none.
     */
    private String[] additionalResponsibleFields;
    private boolean showOnlyAliasResponsibles;
    /**
     * Set by clone(); it makes save() store the copied templates and lets getAvailableFieldParents
     * work before the project has been persisted.
     */
    private boolean cloned = false;
    /**
     * Holds the DBException from init(); while set, save() does nothing and isLoaded() is false.
     */
    private Exception initError = null;

    /**
     * Same as getInstance(id, true): the instance is cached even when its load failed.
     */
    public static final Project getInstance(String id) {
        return getInstance(id, true);
    }

    /**
     * On a miss the constructor loads the project; it is cached when keep is true or when the load
     * succeeded. putIfAbsent keeps whichever instance was stored first if two threads race, while
     * this call still returns the instance it built itself.
     */
    public static final Project getInstance(String id, boolean keep) {
        Project project = (Project) entityCache.get(id);
        if (project == null) {
            project = new Project(id);
            if (keep || project.persisted) {
                entityCache.putIfAbsent(id, project);
            }
        } else if (project.isExpired()) {
            // The expired check is repeated under the instance lock so that threads that waited
            // for the lock skip the reload if the first thread's reload has already cleared the
            // mark.
            synchronized (project) {
                if (project.isExpired()) {
                    project.reload();
                }
            }
        }

        return project;
    }

    /**
     * Never constructs or loads a project: returns null for an id that is not cached, otherwise
     * the cached instance after the same locked reload as getInstance.
     */
    public static final Project getFromMemory(String id) {
        Project project = (Project) entityCache.get(id);
        if (project != null && project.isExpired()) {
            synchronized (project) {
                if (project.isExpired()) {
                    project.reload();
                }
            }
        }

        return project;
    }

    /**
     * Only entries whose load did not succeed are dropped; a persisted project stays cached.
     */
    public static final void removeFromMemory(String id) {
        Project project = (Project) entityCache.get(id);
        if (project != null && !project.persisted) {
            entityCache.remove(id);
        }
    }

    /**
     * A cached persisted project is deleted through its instance, which also marks it deleted and
     * clears its labels; a cached project that never loaded is only dropped from the cache; an
     * uncached id is deleted in the database directly.
     */
    public static final void removeProject(String projectID) throws DBException {
        Project p = (Project) entityCache.remove(projectID);
        if (p != null) {
            if (p.persisted) {
                p.delete();
            }
        } else {
            ProjectEntity.delete(projectID); // database
        }
    }

    /**
     * An uncached id is loaded now and cached only if the load succeeded; a cached project is just
     * marked expired, so the next getInstance or getFromMemory call reloads it.
     */
    public static void invalidate(String id) {
        Project p = (Project) entityCache.get(id);
        if (p == null) {
            p = new Project(id);
            if (p.persisted) {
                entityCache.putIfAbsent(id, p);
            }
        } else {
            p.setExpired();
        }
    }

    /**
     * Compares the address with the email address of every project currently in the cache, so a
     * project that has not been loaded into memory is never matched; a null address returns false
     * at once.
     */
    protected static boolean isProjectEmail(EmailAddress address) {
        if (address != null) {
            for (Iterator it = entityCache.keySet().iterator(); it.hasNext();) {
                String projectId = (String) it.next();
                Project project = (Project) entityCache.get(projectId);
                if (project.projectEmail != null) {
                    if (address.equals(project.projectEmail)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Private so that instances are made only through the static factory methods; the constructor
     * runs the database load immediately.
     */
    private Project(String id) {
        this.id = id;
        init();
    }

    /**
     * On InfoException an expired instance is taken out of the cache and its labels are cleared,
     * while a first load only logs; on DBException the error is kept in initError and persisted
     * stays false.
     */
    protected void init() {
        // Makes sure deniedFields has a map to read even when the load below fails before
        // setupDeniedFields runs.
        if (deniedFieldsMap == null) {
            deniedFieldsMap = new HashMap();
        }
        try {
            // Cleared first so that a reload that fails leaves the project reported as not
            // persisted.
            persisted = false;
            ProjectEntity.load(this);
            setupDeniedFields();
            persisted = true;
        } catch (InfoException e) {
            if (isExpired()) {
                entityCache.remove(id);
                removeLabels(id);
            } else {
                Log.info("Project not loaded: " + e.getMessage());
            }
        } catch (DBException x) {
            initError = x;
            Log.error(x);
        }
    }

    /**
     * Returns without writing when init() failed. After the write every helper that has been
     * created is reset, while helpers never created are left alone.
     */
    public void save() throws DBException, InfoException {
        if (initError != null) {
            return;
        }
        ProjectEntity.save(this);
        persisted = true;
        // reset states
        if (fieldOrder != null) {
            fieldOrder.reset();
        }
        if (workflow != null) {
            workflow.reset();
        }
        if (fieldBase != null) {
            fieldBase.reset();
        }
        if (fieldEdit != null) {
            fieldEdit.reset();
        }
        if (assignment != null) {
            assignment.reset();
        }
        if (escalation != null) {
            escalation.reset();
        }
        // Only a cloned project stores its templates here, because clone() creates new
        // ProjectEmailTemplate objects that have not been written yet; otherwise
        // updateEmailTemplate and updateAckTemplate save templates themselves.
        if (cloned) {
            if (emailTemplate != null) {
                emailTemplate.save();
            }
            if (ackTemplate != null) {
                ackTemplate.save();
            }
        }
        // Rebuilds the denied map only once setup() has produced controlledFieldList, which
        // disabledFieldsFor walks.
        if (controlledFieldList != null) {
            setupDeniedFields();
        }
        // persisted is always true at this point, so the sequence reset depends only on ssn being
        // positive.
        if (persisted && ssn > 0) {
            resetSequence();
        }
    }

    /**
     * These save methods each write one part of the project through ProjectEntity without the
     * helper resets that save() performs.
     */
    public void saveStatus() throws DBException {
        ProjectEntity.updateStatus(this);
    }

    public void saveEmailAddress() throws DBException {
        ProjectEntity.updateEmailAddress(this);
    }

    public void saveAnnouncement() throws DBException {
        ProjectEntity.updateAnnouncement(this);
    }

    public void saveHiddenReportFields() throws DBException {
        ProjectEntity.updateReportFields(this);
    }

    public void saveDefaultShowColumns() throws DBException {
        ProjectEntity.updateDefaultShowColumns(this);
    }

    public boolean isNoEmailByDefault() {
        return noEmailByDefault;
    }

    public void setNoEmailByDefault(boolean b) {
        noEmailByDefault = b;
    }

    /**
     * The cache entry is not removed here; removeProject does that before calling this method.
     */
    public void delete() throws DBException {
        deleted = true;
        ProjectEntity.delete(this);
        removeLabels(id);
    }

    /**
     * Deletes only the database record; a cached instance for the same id stays in memory.
     */
    public static void delete(String projectID) throws DBException {
        ProjectEntity.delete(projectID);
    }

    /**
     * Walks every label set and, for each field id from FieldID.MIN to FieldID.MAX that has a
     * name, drops this project's override; the work is the number of label sets times the size of
     * that id range.
     */
    private void removeLabels(String projectID) {
        for (Iterator it = Label.iterator(); it.hasNext();) {
            Label lb = Label.getInstance((String) it.next());
            for (int fid = FieldID.MIN; fid <= FieldID.MAX; ++fid) {
                String fieldName = FieldID.getName(fid);
                if (fieldName != null) {
                    lb.remove(fieldName, projectID);
                }
            }
        }
    }

    /**
     * A project-specific label is stored only when the field base label differs from the field
     * name, e.g. field "priority" labelled "Severity" gets an override, while a label equal to
     * "priority" or a missing label removes any previous one.
     */
    private void updateLabels(String projectID) {
        for (Iterator it = Label.iterator(); it.hasNext();) {
            Label lb = Label.getInstance((String) it.next());
            for (int fid = FieldID.MIN; fid <= FieldID.MAX; ++fid) {
                String fieldName = FieldID.getName(fid);
                if (fieldName != null) {
                    String fieldLabel = getFieldBase().getLabel(fieldName);
                    if (fieldLabel != null && !fieldLabel.equals(fieldName)) {
                        lb.set(fieldName, fieldLabel, projectID);
                    } else {
                        lb.remove(fieldName, projectID);
                    }
                }
            }
        }
    }

    public String getId() {
        return id;
    }

    /**
     * A null or blank name falls back to the id, e.g. name "  " with id "P1" returns "P1".
     */
    public String getName() {
        return (name == null || name.trim().length() == 0) ? id : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getSSN() {
        return ssn;
    }

    public void setSSN(int ssn) {
        this.ssn = ssn;
    }

    public String getAnnouncement() {
        return announcement;
    }

    /**
     * A whitespace-only announcement is stored as null, so passing "   " clears it.
     */
    public void setAnnouncement(String announcement) {
        if (announcement != null && announcement.trim().length() == 0) {
            this.announcement = null;
        } else {
            this.announcement = announcement;
        }
    }

    public EmailAddress getProjectEmail() {
        return projectEmail;
    }

    public String getEmailAddress() {
        return projectEmail != null ? projectEmail.getAddress() : null;
    }

    /**
     * Only the presence of '@' is checked: "support" clears the address, while "a@b" is stored.
     */
    public void setEmailAddress(String emailAddr) {
        if (emailAddr != null && emailAddr.indexOf('@') != -1) {
            projectEmail = new EmailAddress(emailAddr);
        } else {
            projectEmail = null;
        }
    }

    /**
     * Falls back to the global template when the project has none of its own.
     */
    public EmailTemplate getEmailTemplate() {
        return emailTemplate == null ? EmailTemplate.getInstance() : emailTemplate;
    }

    /**
     * Falls back in two steps: project acknowledgement template, then the project's main template,
     * then the global one.
     */
    public EmailTemplate getAckTemplate() {
        return ackTemplate == null ? getEmailTemplate() : ackTemplate;
    }

    /**
     * Usage 0 selects the main template and usage 1 the acknowledgement template; null and any
     * other usage are ignored.
     */
    public void setEmailTemplate(ProjectEmailTemplate template) {
        if (template != null && template.getUsage() == 0) {
            emailTemplate = template;
        } else if (template != null && template.getUsage() == 1) {
            ackTemplate = template;
        }
    }

    /**
     * Returns true only when the database was written. Null removes the project template, deleting
     * its row only if it came from the database; a new template is saved only when it differs from
     * the current effective one, which may be the global template, and it is told whether the
     * template it replaces came from the database.
     */
    public boolean updateEmailTemplate(ProjectEmailTemplate nt) throws DBException {
        boolean saved = false;
        if (nt == null) {
            if (isDbTemplate(emailTemplate)) {
                emailTemplate.delete();
                saved = true;
            }
            emailTemplate = null;
        } else if (!nt.equals(getEmailTemplate())) {
            nt.setFromDb(isDbTemplate(emailTemplate));
            nt.save();
            emailTemplate = nt;
            saved = true;
        }
        return saved;
    }

    /**
     * Mirrors updateEmailTemplate for the acknowledgement template; the comparison is against
     * getAckTemplate, so a template equal to the main template it falls back to is not saved.
     */
    public boolean updateAckTemplate(ProjectEmailTemplate nt) throws DBException {
        boolean saved = false;
        if (nt == null) {
            if (isDbTemplate(ackTemplate)) {
                ackTemplate.delete();
                saved = true;
            }
            ackTemplate = null;
        } else if (!nt.equals(getAckTemplate())) {
            nt.setFromDb(isDbTemplate(ackTemplate));
            nt.save();
            ackTemplate = nt;
            saved = true;
        }
        return saved;
    }

    private boolean isDbTemplate(EmailTemplate et) {
        return et != null && et instanceof ProjectEmailTemplate && ((ProjectEmailTemplate) et).isFromDb();
    }

    /**
     * Created on first use from the project id and kept for later calls.
     */
    public ProjectTheme getTheme() {
        if (theme == null) {
            theme = new ProjectTheme(id);
        }
        return theme;
    }

    public void setTheme(ProjectTheme theme) {
        this.theme = theme;
    }

    /**
     * All four conditions must hold: not deleted, loaded or saved, no init error, and active.
     */
    public boolean isLoaded() {
        return !deleted && persisted && initError == null && active;
    }

    public Exception getInitError() {
        return initError;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isPublic() {
        return publicFlag;
    }

    public String getNewState() {
        return newState;
    }

    /**
     * Defaults to "closed" on first read; setup() relies on this never returning null.
     */
    public String getClosedState() {
        if (closedState == null) {
            closedState = "closed";
        }
        return closedState;
    }

    /**
     * Null or empty values are ignored and the previous closed state is kept.
     */
    public void setClosedState(String closedState) {
        if (closedState != null && closedState.length() > 0) {
            this.closedState = closedState;
        }
    }

    public String getPriorityField() {
        return priorityField;
    }

    /**
     * Accepted only when FieldID recognizes the name; otherwise the call is ignored without error.
     */
    public void setPriorityField(String priorityField) {
        if (priorityField != null && isValidField(priorityField)) {
            this.priorityField = priorityField;
        }
    }

    public String getPriorityUrgent() {
        return priorityUrgent;
    }

    public void setPriorityUrgent(String priorityUrgent) {
        this.priorityUrgent = priorityUrgent;
    }

    /**
     * A non-empty type marks a reference project, which changes the always-enabled field list and
     * whether responsible is mandatory.
     */
    public boolean isReferenceType() {
        return getType() != null && getType().length() > 0;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setPublic(boolean publicFlag) {
        this.publicFlag = publicFlag;
    }

    public boolean isPersisted() {
        return persisted;
    }

    /**
     * The field set, field base and field order are each created on first use and then reused;
     * clone() and setup() go through these getters.
     */
    public FieldSet getFieldSet() {
        if (fieldSet == null) {
            fieldSet = new FieldSet(this);
        }
        return fieldSet;
    }

    public FieldBase getFieldBase() {
        if (fieldBase == null) {
            fieldBase = new FieldBase(this);
        }
        return fieldBase;
    }

    public FieldOrder getFieldOrder() {
        if (fieldOrder == null) {
            fieldOrder = new FieldOrder(this);
        }
        return fieldOrder;
    }

    public String[] getFields() {
        return getFieldOrder().getFields();
    }

    /**
     * Keeps field-order order; names missing from the field base yield the default Field objects
     * that getField builds.
     */
    public Field[] getUserFields() {
        String[] names = getFields();
        ArrayList list = new ArrayList(names.length);
        for (int i = 0; i < names.length; ++i) {
            Field field = getField(names[i]);
            if (field.isUserField()) {
                list.add(field);
            }
        }
        return (Field[]) list.toArray(new Field[0]);
    }

    /**
     * Does not create a field base, so it is false before one exists.
     */
    public boolean isUserField(String field) {
        Field fd = getFieldNoCreate(field);
        return fd != null && fd.isUserField();
    }

    public Access getAccess() {
        if (access == null) {
            access = new Access(this);
        }
        return access;
    }

    public Workflow getWorkflow() {
        if (workflow == null) {
            workflow = new Workflow(this);
        }
        return workflow;
    }

    /**
     * A blank name is rejected first; any exception from FieldID.getId means the name is unknown
     * and gives false.
     */
    public boolean isValidField(String field) {
        if (field == null || field.trim().length() == 0) {
            return false; // disallow empty field
        }
        try {
            FieldID.getId(field);
            return true;
        } catch (Exception e) {
            // ignore
        }
        return false;
    }

    public Assignment getAssignment() {
        if (assignment == null) {
            assignment = new Assignment(this);
        }
        return assignment;
    }

    public Escalation getEscalation() {
        if (escalation == null) {
            escalation = new Escalation(this);
        }
        return escalation;
    }

    /**
     * These four return null when the assignment or escalation has no field name, or when that
     * field is not a usable menu field with options.
     */
    public Field getAssignableField() {
        String fieldName = getAssignment().getFieldName();
        return fieldName != null ? getMenuField(fieldName) : null;
    }

    public Field getAssignableField2() {
        String fieldName = getAssignment().getField2Name();
        return fieldName != null ? getMenuField(fieldName) : null;
    }

    public Field getEscalationField() {
        String fieldName = getEscalation().getFieldName();
        return fieldName != null ? getMenuField(fieldName) : null;
    }

    public Field getEscalationField2() {
        String fieldName = getEscalation().getField2Name();
        return fieldName != null ? getMenuField(fieldName) : null;
    }

    /**
     * Reads through getField, so a project without a state field gets the default list "open",
     * "closed".
     */
    public String[] getStates() {
        return getField(STATE).getValue();
    }

    /**
     * A field missing from the field base is returned as a new object that is not stored: state
     * gets "open" and "closed" and is mandatory, responsible and default-mandatory names are
     * mandatory, and synopsis is a text input. Changes made to such an object are not kept.
     */
    public Field getField(String name) {
        Field field = getFieldNoCreate(name);
        if (field == null) {
            field = new Field(name);
            if (STATE.equalsIgnoreCase(name)) {
                field.set(new String[] { "open", "closed" });
                field.setMandatory(true);
            } else if ("responsible".equalsIgnoreCase(name)
                    || FieldBase.defaultMandatory(name)) {
                field.setMandatory(true);
            }
            if ("synopsis".equalsIgnoreCase(name)) {
                field.setType(Field.TEXT_INPUT);
            }

        }
        return field;
    }

    /**
     * Null when the field base has not been created or has no such field.
     */
    public Field getFieldNoCreate(String name) {
        return fieldBase != null ? fieldBase.getField(name) : null;
    }

    /**
     * Returns null for empty names, for fields that are not menu, multi-select or combo fields,
     * and when the resulting options are empty. Fields with parents get options narrowed through
     * all of each parent's values.
     */
    public Field getMenuField(String name) {
        Field field = null;
        if (name == null || name.length() == 0) {
            return field;
        }
        field = getFieldNoCreate(name);
        if (field != null) {
            if (!(field.isMenuField() || field.isMultiSelectField() || field.isComboField())) {
                field = null; // not a menu/combo field
            }
        }
        if (field != null) {
            String parent = getFieldParent(name);
            String parent2 = getFieldParent2(name);
            if (parent != null && parent2 != null) {
                Field pfield = getFieldNoCreate(parent);
                Field p2field = getFieldNoCreate(parent2);
                field = getField(name, parent, pfield != null ? pfield.getValue() : null, parent2, p2field != null
                        ? p2field.getValue() : null);
            } else if (parent != null) {
                Field pfield = getFieldNoCreate(parent);
                field = getField(name, parent, pfield != null ? pfield.getValue() : null);
            } else if (parent2 != null) {
                Field p2field = getFieldNoCreate(parent2);
                field = getField(name, parent2, p2field != null ? p2field.getValue() : null);
            }
            // The single-parent-value path can return the field stored under the merged key, so
            // the requested name is set on the result before it is returned.
            if (field.getValue() != null && field.getValue().length != 0) {
                field.setName(name);
            } else {
                field = null; // failsafe check
            }
        }
        return field;
    }

    /**
     * Both shortcuts call the full overload with partial false, so keyed options are merged with
     * the base options.
     */
    public Field getField(String name, String parent, String parentValue) {
        return getField(name, parent, parentValue, null, null, false);
    }

    public Field getField(String name, String parent, String parentValue, String parent2, String parent2Value) {
        return getField(name, parent, parentValue, parent2, parent2Value, false);
    }

    /**
     * Uses the base field alone when no parent value applies. Otherwise looks up the field stored
     * under the merged key and copies the base type onto it; partial returns that keyed field as
     * it is. If one side is empty the other is returned, else the union keyed-first, e.g. base
     * [A,B,C] and keyed [C,X] give [C,X,A,B].
     */
    public Field getField(String name, String parent, String parentValue, String parent2, String parent2Value,
            boolean partial) {
        if (parent == null || parent.length() == 0) {
            parentValue = null;
        }
        if (parent2 == null || parent2.length() == 0) {
            parent2Value = null;
        }
        Field[] list = new Field[2];

        list[0] = getField(name);

        if (parentValue == null && parent2Value == null) {
            return list[0];
        }

        String key = FieldSet.mergeKey(name, parent, parentValue, parent2, parent2Value);
        Field field = getField(key);
        field.setType(list[0].getType());

        if (partial) {
            return field;
        }

        if (list[0].getValue() == null || list[0].getValue().length == 0) {
            return field;
        }
        if (field.getValue() == null || field.getValue().length == 0) {
            return list[0];
        }
        list[1] = field;
        ArrayList values = new ArrayList(); // merge unique values
        // Walks index 1 before index 0 so keyed values come before base values, and duplicates
        // keep their first position.
        for (int fi = 1; fi >= 0; --fi) {
            String[] vlist = list[fi].getValue();
            for (int v = 0; v < vlist.length; ++v) {
                if (!values.contains(vlist[v])) {
                    values.add(vlist[v]);
                }
            }
        }
        Field f = new Field(name, (String[]) values.toArray(new String[0]));
        f.setType(list[0].getType());
        return f;
    }

    /**
     * An empty value list for a named parent means every option of that parent. One value takes
     * the single-value path; several values merge the partial keyed options for each value in
     * order, then append the base options, e.g. keyed [X] and [Y,X] with base [A] give [X,Y,A].
     */
    public Field getField(String name, String parent, String[] parentValues) {
        if (parent == null || parent.length() == 0) {
            parentValues = null;
        } else if (parent != null && (parentValues == null || parentValues.length == 0)) {
            parentValues = getField(parent).getValue();
        }
        if (parentValues == null) {
            return getField(name);
        } else if (parentValues.length == 1) {
            return getField(name, parent, parentValues[0], null, null, false);
        }
        // multiple values
        ArrayList list = new ArrayList();
        Field tf = null;
        String[] vlist;
        for (int p = 0; p < parentValues.length; ++p) {
            tf = getField(name, parent, parentValues[p], null, null, true);
            vlist = tf.getValue();
            if (vlist != null) {
                for (int v = 0; v < vlist.length; ++v) {
                    if (!list.contains(vlist[v])) { // merge unique values
                        list.add(vlist[v]);
                    }
                }
            }
        }
        tf = getField(name);
        vlist = tf.getValue();
        if (vlist != null) {
            for (int v = 0; v < vlist.length; ++v) {
                if (!list.contains(vlist[v])) { // merge unique values
                    list.add(vlist[v]);
                }
            }
        }
        Field field = new Field(name, (String[]) list.toArray(new String[0]));
        field.setType(getField(name).getType());
        return field;
    }

    /**
     * Each parent with a name but no values uses all of its own options. If only one parent has
     * values the single-parent overload runs; with both, every pair of values is looked up, e.g. 2
     * and 3 values make 6 lookups, and the union is followed by the base options.
     */
    public Field getField(
        String name, String pField1, String[] pField1Values, String pField2, String[] pField2Values) {

        if (pField1 == null || pField1.length() == 0) {
            pField1Values = null;
        } else if (pField1 != null && (pField1Values == null || pField1Values.length == 0)) {
            pField1Values = getField(pField1).getValue();
        }
        if (pField2 == null || pField2.length() == 0) {
            pField2Values = null;
        } else if (pField2 != null && (pField2Values == null || pField2Values.length == 0)) {
            pField2Values = getField(pField2).getValue();
        }
        if (pField1Values == null && pField2Values == null) {
            return getField(name);
        } else if (pField1Values != null && pField2Values == null) {
            return getField(name, pField1, pField1Values);
        } else if (pField1Values == null && pField2Values != null) {
            return getField(name, pField2, pField2Values);
        }
        // multiple values
        ArrayList list = new ArrayList();
        Field tf = null;
        String[] vlist;
        for (int p1 = 0; p1 < pField1Values.length; ++p1) {
            for (int p2 = 0; p2 < pField2Values.length; ++p2) {
                tf = getField(name, pField1, pField1Values[p1], pField2, pField2Values[p2], true);
                vlist = tf.getValue();
                if (vlist != null) {
                    for (int v = 0; v < vlist.length; ++v) {
                        if (!list.contains(vlist[v])) { // merge unique values
                            list.add(vlist[v]);
                        }
                    }
                }
            }
        }
        tf = getField(name);
        vlist = tf.getValue();
        if (vlist != null) {
            for (int v = 0; v < vlist.length; ++v) {
                if (!list.contains(vlist[v])) { // merge unique values
                    list.add(vlist[v]);
                }
            }
        }
        Field field = new Field(name, (String[]) list.toArray(new String[0]));
        field.setType(getField(name).getType());
        return field;
    }

    /**
     * Offers every other menu, multi-select or combo field with a value list, mapped to its label
     * and sorted, as a possible parent. Returns null before the project is persisted or cloned, or
     * when no field qualifies.
     */
    public Field getAvailableFieldParents(String field) {
        if (!isPersisted() && !cloned) {
            return null;
        }
        String[] fields = getFields();
        Map list = null;
        for (int i = 0; i < fields.length; ++i) {
            String fieldName = fields[i];
            Field fd = getField(fieldName);
            if (field.equals(fieldName)) { // exclude self
                continue;
            }
            if (!(fd.isMenuField() || fd.isMultiSelectField() || fd.isComboField())) {
                continue;
            }
            if (fd.getValue() != null) {
                if (fd.getValue() != null) {
                    if (list == null) {
                        list = new HashMap();
                    }
                    list.put(fieldName, getFieldBase().getLabel(fieldName));
                }
            }
        }
        if (list == null) {
            return null;
        }
        DynamicField df = new DynamicField();
        df.set(list);
        return new SortedField(df);
    }

    /**
     * These three return null until the field set has been created.
     */
    public String getFieldParent(String name) {
        return fieldSet == null ? null : fieldSet.getParent(name);
    }

    public String getFieldParent2(String name) {
        return fieldSet == null ? null : fieldSet.getParent2(name);
    }

    public Set getFieldChildren(String name) {
        return fieldSet == null ? null : fieldSet.getChildren(name);
    }

    /**
     * Reads the set built by setup(), which must have run first.
     */
    public boolean isIssueField(String name) {
        return issueFields.contains(name);
    }

    public boolean isCarryOverAuditField(String name) {
        return Trail.isFieldCarryOver(name);
    }

    /**
     * Removes only the fields denied to every given group; when deniedFields returns null the
     * cached list is returned unchanged.
     */
    public String[] columnFields(Set groups) {
        String[] denied = deniedFields(groups);
        return denied == null ? columnFieldCache : ArrayUtil.remove(columnFieldCache, denied);
    }

    /**
     * Uses defaultReportFields while reportFieldCache is still null, then removes fields denied to
     * every given group.
     */
    public String[] reportFields(Set groups) {
        String[] denied = deniedFields(groups);
        return denied == null
            ? (reportFieldCache != null ? reportFieldCache : defaultReportFields)
            : ArrayUtil.remove(reportFieldCache != null ? reportFieldCache : defaultReportFields, denied);
    }

    public String[] getReportFields() {
        return reportFieldCache;
    }

    /**
     * Recomputes the report cache only once setup() has built defaultReportFields; before that,
     * setup() applies these hidden fields itself.
     */
    public void setHiddenReportFields(String[] hiddenReportFields) {
        this.hiddenReportFields = hiddenReportFields;
        if (defaultReportFields != null) {
            reportFieldCache = ArrayUtil.remove(defaultReportFields, hiddenReportFields);
        }
    }

    public String[] getHiddenReportFields() {
        return hiddenReportFields;
    }

    public String[] getDefaultShowColumns() {
        return defaultShowColumns;
    }

    /**
     * An empty array is stored as null, so getDefaultShowColumns never returns an empty array.
     */
    public void setDefaultShowColumns(String[] defaultShowColumns) {
        if (defaultShowColumns != null && defaultShowColumns.length == 0) {
            defaultShowColumns = null;
        }
        this.defaultShowColumns = defaultShowColumns;
    }

    /**
     * Appends whichever of response_time and resolution_time is not hidden, e.g. hidden fields
     * containing only "response_time" give the cache plus "resolution_time"; with nothing hidden
     * both are appended.
     */
    public String[] getAvailableReportFields() {
        if (hiddenReportFields != null && hiddenReportFields.length > 0) {
            boolean hideFirst = isFieldHiddenForReport("response_time");
            boolean hideSecond = isFieldHiddenForReport("resolution_time");
            if (hideFirst && hideSecond) {
                return reportFieldCache;
            } else if (hideFirst && !hideSecond) {
                return ArrayUtil.add(reportFieldCache, new String[] { "resolution_time" });
            } else if (!hideFirst && hideSecond) {
                return ArrayUtil.add(reportFieldCache, new String[] { "response_time" });
            }
        }
        return ArrayUtil.add(reportFieldCache, new String[] {
            "response_time", "resolution_time"});
    }

    public boolean isFieldHiddenForReport(String field) {
        return ArrayUtil.contains(hiddenReportFields, field);
    }

    public String[] sortFields(Set groups) {
        String[] denied = deniedFields(groups);
        return denied == null ? sortFieldCache : ArrayUtil.remove(sortFieldCache, denied);
    }

    /**
     * A field is denied only when every group denies it. Any group without an entry returns null,
     * one group returns its own list, otherwise the lists are intersected, e.g. [a,b] and [b,c]
     * give [b]; an empty intersection returns null.
     */
    public String[] deniedFields(Set groups) {
        if (groups == null || groups.isEmpty()) {
            return null;
        }
        Iterator it = groups.iterator();
        String[] v = null;
        while (it.hasNext()) {
            v = (String[]) deniedFieldsMap.get(it.next());
            if (v == null || v.length == 0) {
                return null; // allow if any group share common access
            }
        }
        if (groups.size() == 1) {
            return v;
        }

        // find common denied fields
        it = groups.iterator();
        String[] denied = (String[]) deniedFieldsMap.get(it.next());
        while (it.hasNext()) {
            denied = ArrayUtil.common(denied, (String[]) deniedFieldsMap.get(it.next()));
            if (denied == null || denied.length == 0) {
                return null;
            }
        }
        return denied;
    }

    public String[] controlledFields() {
        return controlledFieldList;
    }

    public Set getDeniedGroupsByField(String fieldName) {
        return getFieldBase().getDeniedGroups(fieldName);
    }

    public Set getReadOnlyGroupsByField(String fieldName) {
        return getFieldBase().getReadOnlyGroups(fieldName);
    }

    public String[] getAdditionalResponsibleFields() {
        return additionalResponsibleFields;
    }

    /**
     * Reference projects enable the built-in defaults except responsible, plus a short fixed list;
     * other projects also enable closed, original and previous responsible and the two time
     * fields. Any other name is enabled only when the field base holds it and it is not a label
     * field.
     */
    public boolean isFieldEnabled(String name) {
        if (isReferenceType()) {
            if ((!"responsible".equals(name) && FieldBase.isDefaultField(name))
                    || "id".equals(name)
                    || "author".equals(name)
                    || "originator".equals(name)
                    || "date".equals(name)
                    || "arrived".equals(name)
                    || "modified".equals(name)
                    || "editor".equals(name)
                    || "project".equals(name)) {
                return true;
            }
        } else {
            if (FieldBase.isDefaultField(name)
                    || "id".equals(name)
                    || "author".equals(name)
                    || "originator".equals(name)
                    || "date".equals(name)
                    || "arrived".equals(name)
                    || "modified".equals(name)
                    || "editor".equals(name)
                    || "project".equals(name)
                    || "closed".equals(name)
                    || "original_responsible".equals(name)
                    || "previous_responsible".equals(name)
                    || "response_time".equals(name)
                    || "resolution_time".equals(name)) {
                return true;
            }
        }
        return fieldBase != null && fieldBase.contains(name) && !FieldBase.isLabelField(name);
    }

    /**
     * Guests never see notes, and close needs workflow permission. A field is disabled when none
     * of the groups is known or when the denied set contains all of them, e.g. groups {dev, qa}
     * with denied {qa} stay enabled. For non-reference projects assign follows responsible.
     */
    public boolean isFieldEnabled(String name, Set groups) {
        if (groups == null) {
            return isFieldEnabled(name);
        }
        Group theGroup = Group.getInstance();
        if ("notes".equals(name) && theGroup.isGuest(groups)) {
            return false;
        } else if ("close".equals(name) && !getWorkflow().closeAllowed(groups)) {
            return false;
        }
        Set denied = getFieldBase().getDeniedGroups(name);
        boolean enabled =
            theGroup.containsOne(groups) && (denied == null || !denied.containsAll(groups));
        if (!enabled) {
            return false;
        }
        if (!isReferenceType() && name.equals("assign")) {
            return isFieldEnabled("responsible", groups);
        }
        return isFieldEnabled(name);
    }

    public boolean isFieldReadOnly(String name, Set groups) {
        return getFieldBase().isFieldReadOnly(name, groups);
    }

    /**
     * Before the project is persisted or has a field base, responsible is mandatory only for
     * non-reference projects and other names use the built-in defaults.
     */
    public boolean isFieldMandatory(String name) {
        if (isPersisted() && fieldBase != null) {
            return fieldBase.isMandatory(name);
        } else if (name.equals("responsible")) {
            return !isReferenceType();
        }
        return FieldBase.defaultMandatory(name);
    }

    public FieldEdit getFieldEdit() {
        if (fieldEdit == null) {
            fieldEdit = new FieldEdit(this);
        }
        return fieldEdit;
    }

    public FieldEdit getFieldEditNoCreate() {
        return fieldEdit;
    }

    /**
     * Returns 0 when no field base exists.
     */
    public int getFieldMaxLength(String name) {
        return fieldBase != null ? fieldBase.getMaxLength(name) : 0;
    }

    public String[] getGroups() {
        return groups;
    }

    /**
     * These getters expose the class-wide property flags, so every project returns the same
     * values.
     */
    public boolean getEnableDescEditButton() {
        return enableDescEditButton;
    }

    public boolean getEnableMoveButton() {
        return enableMoveButton;
    }

    public boolean getNoAuthorField() {
        return noAuthorField;
    }

    public boolean getNoDeleteButton() {
        return noDeleteButton;
    }

    public boolean getNotifyOriginalAuthor() {
        return notifyOriginalAuthor;
    }

    public boolean getAlwaysShowOrginalAuthor() {
        return alwaysShowOriginalAuthor;
    }

    public boolean getEnableOriginalAuthorGroup() {
        return enableOriginalAuthorGroup;
    }

    public boolean getEnableEmailGroupRestriction() {
        return enableEmailGroupRestriction;
    }

    public Boolean getEnableDefaultNotSendCCMail() {
        return enableDefaultNotSendCCMail;
    }

    public boolean getShowLastTrailValue() {
        return showLastTrailValue;
    }

    public boolean getEnableTopSubmitButton() {
        return enableTopSubmitButton;
    }

    public boolean getEnableLockToEdit() {
        return enableLockToEdit;
    }

    public boolean getEnableCursorFocus() {
        return enableCursorFocus;
    }

    public boolean getEnableSelectProjectsForReport() {
        return enableSelectProjectsForReport;
    }

    public boolean getShowOnlyAliasResponsibles() {
        return showOnlyAliasResponsibles;
    }

    public void setShowOnlyAliasResponsibles(boolean showOnlyAliasResponsibles) {
        this.showOnlyAliasResponsibles = showOnlyAliasResponsibles;
    }

    /**
     * Writes to the database only when the value actually changes.
     */
    public void setAndSaveShowOnlyAliasResponsibles(boolean showOnlyAliasResponsibles) throws DBException {
        if (this.showOnlyAliasResponsibles != showOnlyAliasResponsibles) {
            this.showOnlyAliasResponsibles = showOnlyAliasResponsibles;
            ProjectEntity.updateShowOnlyAliasResponsibles(this);
        }
    }

    /**
     * Copies group, description, sequence start, closed state, the alias flag and every helper's
     * state from the source, then runs setup(). Templates are copied only when the source has a
     * non-default one; they belong to this project and are stored by save() because cloned is set.
     */
    public void clone(Project srcProject) {
        cloned = true;

        if (srcProject.emailTemplate != null && !srcProject.emailTemplate.isDefault()) {
            emailTemplate = new ProjectEmailTemplate(this, srcProject.emailTemplate.getSubject(),
                    srcProject.emailTemplate.getBody());
            emailTemplate.setAttachmentFlag(srcProject.emailTemplate.getAttachmentFlag());
            emailTemplate.setUsage(srcProject.emailTemplate.getUsage());
        }
        if (srcProject.ackTemplate != null && !srcProject.ackTemplate.isDefault()) {
            ackTemplate = new ProjectEmailTemplate(this, srcProject.ackTemplate.getSubject(),
                    srcProject.ackTemplate.getBody());
            ackTemplate.setAttachmentFlag(srcProject.ackTemplate.getAttachmentFlag());
            ackTemplate.setUsage(srcProject.ackTemplate.getUsage());
        }

        setGroup(srcProject.getGroup());
        setDesc(srcProject.getDesc());
        setSSN(srcProject.getSSN());
        // The source's getClosedState never returns null, so a closed state is always copied.
        setClosedState(srcProject.getClosedState());
        showOnlyAliasResponsibles = srcProject.showOnlyAliasResponsibles;
        getFieldBase().clone(srcProject.getFieldBase());
        getFieldSet().clone(srcProject.getFieldSet());
        getFieldOrder().clone(srcProject.getFieldOrder());
        getAccess().clone(srcProject.getAccess());
        getAssignment().clone(srcProject.getAssignment());
        getEscalation().clone(srcProject.getEscalation());
        getWorkflow().clone(srcProject.getWorkflow());

        setup();
    }

    /**
     * The order matters: the field base is synced with the field set first, so state options,
     * enabled fields and the field lists below all see the current options. The field lists are
     * then built and the hidden report fields applied.
     */
    public void setup() {
        syncFieldBase();
        setupEverMandatoryFields();

        Field stateField = getField(STATE);
        String[] states = stateField.getValue();
        // The first state becomes the new state only when there are at least two states, e.g.
        // [new, assigned, done] gives "new"; otherwise newState keeps its value or becomes "open".
        if (states.length > 1) {
            newState = states[0];
        }
        if (newState == null) {
            newState = "open";
        }
        getClosedState();

        boolean stateValid = false;
        // The search starts at index 1 so the new state cannot also be the closed state. A
        // case-insensitive match adopts the list's spelling, e.g. "closed" against [open, Closed]
        // becomes "Closed"; with no match the closed state is appended, e.g. [open, fixed] becomes
        // [open, fixed, closed].
        for (int i = 1; i < states.length; ++i) {
            if (closedState.equalsIgnoreCase(states[i])) {
                closedState = states[i];
                stateValid = true;
                break;
            }
        }
        if (!stateValid) { // append closed state
            String[] cstates = new String[states.length + 1];
            System.arraycopy(states, 0, cstates, 0, states.length);
            cstates[states.length] = closedState;
            stateField.set(cstates);
        }

        updateLabels(id);

        // The existing set is cleared and reused, so isIssueField readers keep the same object
        // across setups.
        if (issueFields == null) {
            issueFields = new HashSet();
        } else {
            issueFields.clear();
        }

        issueFields.add("synopsis");
        issueFields.add("originator");

        ArrayList responsibleUserFields = new ArrayList(3);
        // Custom fields are checked by id from 0 below CUSTOM_FIELDS and audit fields by the names
        // audit_1 to audit_N; each enabled one that reports a responsible type is collected.
        for (int i = 0; i < CUSTOM_FIELDS; ++i) {
            String name = FieldID.getName(i);
            if (isFieldEnabled(name)) {
                issueFields.add(name);
                Field field = getField(name);
                if (field.isResponsibleField()) {
                    responsibleUserFields.add(name);
                }
            }
        }
        for (int i = 1; i <= CUSTOM_AUDIT_FIELDS; ++i) {
            String name = "audit_" + i;
            if (isFieldEnabled(name)) {
                if (getField(name).isResponsibleField()) {
                    responsibleUserFields.add(name);
                }
            }
        }
        if (responsibleUserFields.isEmpty()) {
            additionalResponsibleFields = null;
        } else {
            additionalResponsibleFields = (String[]) responsibleUserFields.toArray(new String[0]);
        }

        // Role codes: 0 builds the column list, 1 the default report list, 2 the sort list and 3
        // the controlled list used for access rules.
        columnFieldCache = collectFields(0);
        defaultReportFields = collectFields(1);
        sortFieldCache = collectFields(2);
        controlledFieldList = collectFields(3);
        reportFieldCache = ArrayUtil.remove(defaultReportFields, hiddenReportFields);
        // Stores the group codes that apply to this project.
        groups = Group.getInstance().codes(this);

    }

    /**
     * Restarts this project's "issue" sequence at ssn.
     */
    private void resetSequence() {
        Sequence.reset(id, "issue", ssn);
    }

    /**
     * Syncs the field base with the field set and resets the field order without rebuilding the
     * caches that setup() derives.
     */
    public void setupFieldsAndOrder() throws DBException {
        syncFieldBase();
        if (fieldOrder != null) {
            fieldOrder.reset();
        }
    }

    /**
     * Does nothing until a field set exists. Dependent field-base entries that the field set no
     * longer names are removed together with their combined-key companion; options from the field
     * set then overwrite or create fields, and a combined virtual field with no values is added
     * when missing. Names with no options are skipped.
     */
    private void syncFieldBase() {
        if (fieldSet != null) {
            if (fieldBase == null) {
                fieldBase = new FieldBase(this);
            }

            Set fsetNames = fieldSet.getNames();
            Set fbaseNames = fieldBase.getDependentNames();

            // remove non-existent fields
            for (Iterator it = fbaseNames.iterator(); it.hasNext();) {
                String name = (String) it.next();
                if (!fsetNames.contains(name)) {
                    fieldBase.removeField(name);
                    fieldBase.removeField(FieldSet.getCombinedKeyFieldName(name));
                }
            }
            for (Iterator it = fsetNames.iterator(); it.hasNext();) {
                String name = (String) it.next();
                String[] options = fieldSet.getOptions(name);
                if (options == null || options.length == 0) {
                    continue;
                }
                Field field = fieldBase.getField(name);
                if (field != null) {
                    field.set(options);
                } else {
                    fieldBase.addField(new Field(name, options));
                }
                // add combined virtual field
                String combinedKey = FieldSet.getCombinedKeyFieldName(name);
                if (combinedKey != null) {
                    if (!fieldBase.contains(combinedKey)) {
                        fieldBase.addField(new Field(combinedKey, null));
                    }
                }
            }
        }
    }

    /**
     * Only menu fields are touched; when the field edit helper has not been created every menu
     * field is marked not ever-mandatory.
     */
    public void setupEverMandatoryFields() {
        if (fieldBase != null && fieldBase.getNames() != null) {
            for (Iterator it = fieldBase.getNames().iterator(); it.hasNext();) {
                String fieldName = (String) it.next();
                Field field = fieldBase.getField(fieldName);
                if (field != null && field.isMenuField()) {
                    if (fieldEdit != null && fieldEdit.isFieldEverMandatory(fieldName)) {
                        field.setEverMandatory(true);
                    } else {
                        field.setEverMandatory(false);
                    }
                }
            }
        }
    }

    /**
     * For each group code, lists the controlled fields that group alone cannot use; groups with
     * none are left out of the map, which makes deniedFields return null whenever such a group is
     * among the caller's groups. Relies on controlledFieldList from setup().
     */
    public void setupDeniedFields() {
        String[] groups = Group.getInstance().codes();
        // filled aside and then put in place, so readers never see it empty during a reload
        Map deniedFieldsMap = new HashMap();
        for (int i = 0; i < groups.length; ++i) {
            String[] denied = disabledFieldsFor(groups[i]);
            if (denied != null) {
                deniedFieldsMap.put(groups[i], denied);
            }
        }
        this.deniedFieldsMap = deniedFieldsMap;
    }

    /**
     * Checks each controlled field with a one-group set, so results reflect that group only;
     * returns null when nothing is disabled.
     */
    private String[] disabledFieldsFor(String group) {
        ArrayList list = new ArrayList();
        for (int i = 0; i < controlledFieldList.length; ++i) {
            String fieldName = controlledFieldList[i];
            Set groups = new HashSet();
            groups.add(group);
            if (!isFieldEnabled(fieldName, groups)) {
                list.add(fieldName);
            }
        }
        return list.isEmpty() ? null : (String[]) list.toArray(new String[0]);
    }

    public static int stage;

    // forRole: 0 = columns, 1 = report, 2 = sort, 3 = controlled
    private String[] collectFields(final int forRole) {
        // Order matters because the result becomes the displayed column, report or sort order.
        // Sort lists start with id and date, and every role except report starts with synopsis.
        ArrayList colFieldList = new ArrayList();
        if (forRole == 2) {
            colFieldList.add("id");
            colFieldList.add("date");
        }
        if (forRole == 0) {
            colFieldList.add("synopsis");
        } else if (forRole == 2) {
            colFieldList.add("synopsis");
        } else if (forRole == 3) {
            colFieldList.add("synopsis");
        }
        for (int i = 0; i < CUSTOM_FIELDS; ++i) {
            String name = FieldID.getName(i);
            if (isFieldEnabled(name)) {
                // Because && binds tighter than ||, the text-field exclusion applies only to role
                // 1: an enabled text custom field is left out of report fields but kept in
                // columns, sort and controlled lists.
                if (forRole == 0 || forRole == 1
                        && !getFieldBase().getField(name).isTextField()
                            || forRole == 2
                            || forRole == 3) {
                    colFieldList.add(name);
                }
            }
        }
        for (int i = 0; i < TRAIL_FIELDS.length; ++i) {
            if (isFieldEnabled(TRAIL_FIELDS[i])) {
                colFieldList.add(TRAIL_FIELDS[i]);
            }
        }
        for (int i = 1; i <= CUSTOM_AUDIT_FIELDS; ++i) {
            String name = "audit_" + i;
            if (isFieldEnabled(name)) {
                if (forRole == 0 || forRole == 1
                        && !fieldBase.getField(name).isTextField()
                            || forRole == 2
                            || forRole == 3) {
                    colFieldList.add(name);
                }
            }
        }
        // Report fields leave out responsible and arrived; originator_group is added only for
        // columns and sort lists, and only when its property flag is on.
        if (forRole != 1) {
            colFieldList.add("responsible");
        }
        if (forRole == 1 || forRole == 3) {
            colFieldList.add("originator");
        } else {
            if (getEnableOriginalAuthorGroup()) {
                colFieldList.add("originator_group");
            }
            colFieldList.add("originator");
        }
        if (forRole != 1) {
            colFieldList.add("arrived");
        }
        // Column lists end with these fixed fields and return here.
        if (forRole == 0) {
            colFieldList.add("id");
            colFieldList.add("modified");
            colFieldList.add("closed");
            colFieldList.add("response_time");
            colFieldList.add("resolution_time");
            colFieldList.add("editor");
            colFieldList.add("attachment");
            return (String[]) colFieldList.toArray(new String[0]);
        }
        // Sort lists end with modified and closed.
        if (forRole == 2) {
            colFieldList.add("modified");
            colFieldList.add("closed");
            return (String[]) colFieldList.toArray(new String[0]);
        }
        // Report fields return here; only the controlled list continues.
        if (forRole != 3) {
            return (String[]) colFieldList.toArray(new String[0]);
        }
        // The names added below are checked per group by disabledFieldsFor like any field, where
        // isFieldEnabled gives close, assign and notes their own rules.
        colFieldList.add("detail");
        colFieldList.add("response");
        if (isFieldEnabled("cc")) {
            colFieldList.add("cc");
        }
        if (isFieldEnabled("attachment")) {
            colFieldList.add("attachment");
        }
        colFieldList.add("notes");
        colFieldList.add("parent");
        if (getEnableEmailGroupRestriction()) {
            colFieldList.add("email_group");
        }
        if (getEnableOriginalAuthorGroup()) {
            colFieldList.add("originator_group");
        }
        colFieldList.add("assign");
        colFieldList.add("close");
        colFieldList.add("delete");
        colFieldList.add("edit");
        colFieldList.add("move");
        colFieldList.add("select");
        colFieldList.add("editor");
        colFieldList.add("author");
        return (String[]) colFieldList.toArray(new String[0]);
    }

    /**
     * Exposes the CUSTOM_FIELDS count that setup() and collectFields loop over.
     */
    public static int getTotalCustomFields() {
        return CUSTOM_FIELDS;
    }

    public static int getTotalCustomAuditFields() {
        return CUSTOM_AUDIT_FIELDS;
    }

    /**
     * XORs every character with one of five keys chosen by its position modulo 5, so applying it
     * twice returns the input.
     */
    private static final String decrypt(String text) {
        char[] chars = text.toCharArray();
        final int n = chars.length;
        int i = 0;
        do {
            final int clue;
            switch (i % '\005') {
                case 0  :
                    clue = '`';
                    break;
                case 1  :
                    clue = '@';
                    break;
                case 2  :
                    clue = 'J';
                    break;
                case 3  :
                    clue = 'b';
                    break;
                default :
                    clue = 'C';
            }
            chars[i] = (char) (chars[i] ^ clue);
            ++i;
        } while (i < n);
        return new String(chars);
    }

	/**
	 * Holds licence-based limits and feature switches, all set once by the static initializer
	 * below; the fields keep their defaults when the licence is absent or any check fails.
	 */
	public static final class Edition {
		/**
		 * Default limit of 5, replaced by the licence "users" feature when it parses as an
		 * integer.
		 */
		private static int num5Value = 5;

		/**
		 * Default limit of 99, replaced by the licence "projects" feature when it parses as an
		 * integer.
		 */
		private static int num99Value = 99;

		private static boolean ldapEnabled = false;

		private static boolean screenshotEnabled = false;

		private static boolean reminderEnabled = false;

		private static boolean typableEnabled = false;

		private static boolean userstatusEnabled = false;

		static {
			// Each check must pass before the next one runs; the first failure logs its message
			// and leaves every default in place. Any Throwable is caught so class initialization
			// never fails, again keeping the defaults.
			try {
				LicenseManager lm = LicenseManager.getInstance();
				boolean valid = lm.isMissing();
				if (valid) {
					Log.error("No licence found: the free edition runs");
				} else {

					// Continues only when the manager's hash of the given text equals the expected
					// string.
					valid = lm.hash("normenix").equals("licence hash unknown");
					if (!valid) {
						Log.error("The licence manager is not genuine");
					} else {

						valid = lm.isValid();

						if (!valid) {
							Log.error("The licence is not valid");
						} else {

							// Requires the licence's version feature to be found at offset 8 of
							// VersionUID.version; a value that is not found gives -1 and fails.
							valid = VersionUID.version.indexOf(lm
									.getFeature("version")) == 8;
							if (!valid) {
								Log.error("The licence is not for "
										+ VersionUID.version
										+ ".");
							} else {

								valid = isThisHost(lm.getFeature("hosts"));
								if (!valid) {
									Log.error("The licence is not for this host");
								} else {

									// Unparseable or missing counts keep the defaults because the
									// exception is ignored.
									try {
										num5Value = Integer.parseInt(lm.getFeature("users"));
									} catch (Exception e) {
									}
									try {
										num99Value = Integer.parseInt(lm.getFeature("projects"));
									} catch (Exception e) {
									}
									String keyword = lm.getFeature("features");
									// 空白视为未设置
									if (keyword != null && keyword.trim().length() == 0)
										keyword = null;

									// 未设置时, 以下四项默认开启
									String ldap = lm.getFeature("ldap");
									// When the features keyword is set, each switch needs exactly
									// "true", compared case-sensitively, e.g. ldap "TRUE" leaves
									// LDAP off.
									ldapEnabled = keyword == null
											|| ldap != null && ldap.equals("true");
									String screenshot = lm.getFeature("screenshot");
									screenshotEnabled = keyword == null
											|| screenshot != null && screenshot.equals("true");
									String reminder = lm.getFeature("reminder");
									reminderEnabled = keyword == null
											|| reminder != null && reminder.equals("true");
									String typable = lm.getFeature("typable");
									typableEnabled = keyword == null
											|| typable != null && typable.equals("true");
									// Unlike the four switches above, userstatus is not turned on
									// by an unset keyword and needs an explicit "true".
									String userstatus = lm.getFeature("userstatus");
									userstatusEnabled = userstatus != null
											&& userstatus.equals("true");
								}
							}
						}
					}
				}
			} catch (Throwable e) {
			}
		}

		/**
		 * A blank host list matches any machine. Each comma-separated entry that resolves to the
		 * local address must also match the local host name, either in full or by the part before
		 * the first dot, e.g. a local name with a domain suffix matches an entry that is just the
		 * short name.
		 */
		private static boolean isThisHost(String hosts) {
			if (hosts == null || hosts.trim().length() == 0)
				return true;

			try {
				InetAddress localAddr = InetAddress.getLocalHost();

				for (String host : (Set<String>) StringUtil.makeSet(hosts, ",")) {
					String s = host.trim();
					if (localAddr.equals(InetAddress.getByName(s))) {
						// ip已相同
						String canHost = localAddr.getHostName();
						if (canHost.equals(s))
							return true;

						// 取主机名后再作判断
						int index = canHost.indexOf('.');
						if (index != -1)
							canHost = canHost.substring(0, index);

						index = s.indexOf('.');
						if (index != -1)
							s = s.substring(0, index);

						if (canHost.equals(s))
							return true;
					}
				}
			} catch (Exception e) {
			}

			return false;
		}

		/**
		 * These getters return the values fixed by the static initializer; they never change
		 * afterwards.
		 */
		public static int num5() {
			return num5Value;
		}

		public static int num99() {
			return num99Value;
		}

		public static boolean ldap() {
			return ldapEnabled;
		}

		public static boolean screenshot() {
			return screenshotEnabled;
		}

		public static boolean reminder() {
			return reminderEnabled;
		}

		public static boolean typable() {
			return typableEnabled;
		}

		public static boolean userstatus() {
			return userstatusEnabled;
		}

		// 按位异或还原混淆过的字符串
		private static String decode(String s) {
			// Keys are chosen by position modulo 5 and each character is XORed with its key, so
			// running it twice gives back the input.
			char[] cs = s.toCharArray();
			int i = 0;
			do {
				int key;
				switch (i % 5) {
				case 0:
					key = 101;
					break;
				case 1:
					key = 37;
					break;
				case 2:
					key = 52;
					break;
				case 3:
					key = 84;
					break;
				default:
					key = 32;
					break;
				}
				cs[i] = (char) (cs[i] ^ key);
				i++;
			} while (i < cs.length);
			return new String(cs);
		}

	}
}
