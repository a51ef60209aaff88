package com.normenix.bean;

import com.normenix.mail.EmailAddress;
import com.normenix.persistence.CrosslinkEntity;
import com.normenix.persistence.DBException;
import com.normenix.persistence.IssueEntity;
import com.normenix.persistence.TrailEntity;
import com.normenix.security.SecureNumber;
import com.normenix.util.ArrayUtil;
import com.normenix.util.DateFormatException;
import com.normenix.util.DateFormater;
import com.normenix.util.DateTime;
import com.normenix.util.Field;
import com.normenix.util.HtmlParser;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Bean class representing an issue.
 */
@SuppressWarnings({"rawtypes", "serial"})
public class Issue extends Record
{
    /**
     * <code>values</code> field associated with the issue.
     */
    private HashMap values;

    /**
     * Crosslinks associated with the issue. Key is field name, value is the map
     * of linked object ids of the field.
     */
    private HashMap links;
    
    /**
     * Trails associating with this issue.
     */
    private Trail trails[];

    /**
     * Whether trailList has been updated since trails array was last synchronized
     */
    private boolean trailArrayStale = false;
    
    /**
     * List of {@link Trail Trails} recording issue's change history.
     */
    private List trailList;
    
    /**
     * Carbon copies to issue. These are login names.
     */
    private String cc[];

    /**
     * Id of this issue's parent.
     */
    private int parentId;
                        
    /**
     * User who locked this record.
     */
    private String lockedBy;
                            
    /**
     * Date issue was locked.
     */
    private long lockedDate;

    /**
     * Id of user who copied this issue, or -1 if it was not copied.
     */
    private int copiedByUser = -1;

    /**
     * Project
     */
    private transient Project project;
    
    /**
     * Time last modified.
     */
    private long lastModified;
    
    /**
     * Original arrived date. 0 means not yet set.
     */
    private long arrivedDate;

    /**
     * Date closed. 0 means not yet set.
     */
    private long closedDate;

    /**
     * Whether field changes have been set.
     */
    private boolean changed = false;

    /**
     * Digital signature.
     */
    private String signature;

    /**
     * Whether email notification is disabled during save.
     */
    private boolean emailDisabled = false;

    /**
     * Set from outside in order to disable email to CC users.
     */
    private boolean noEmailToCC;

    /**
     * Users who should not be emailed even if the issue is assigned to them.
     */
    private HashSet noEmailToResponsibleSet;

    /**
     * Restricted email groups.
     */
    private String[] restrictedEmailGroups;

    /**
     * Whether an email notification was submitted for this issue.
     */
    private boolean emailSubmitted = false;

    /**
     * Constructor.
     * 
     * @param projectid project id.
     */
    public Issue(String projectid)
    {
        this(Project.getInstance(projectid));
    }

    /**
     * Constructor.
     *
     * @param project <code>Project</code> where this <code>Issue</code> is located.
     */
    public Issue(Project project)
    {
        this.project = project;
        this.values = new HashMap();
        this.trailList = new ArrayList();
    }

    /**
     * Whether fields have been set.
     *
     * @return whether field changes have been set.
     */
    public boolean isChanged()
    {
        return this.changed;
    }
    
    /**
     * Returns signature value.
     *
     * @return value
     */
    public String getSignature()
    {
        return this.signature;
    }
            
    /**
     * Sets signature value.
     *
     * @param value signature value
     */
    public void setSignature(String value)
    {
        this.signature = value;
    }
    
    public int getParentId()
    {
        return this.parentId;
    }

    public void setParentId(int parentId)
    {
        this.parentId = parentId;
    }
    
    /**
     * Returns lockedBy value.
     *
     * @return value
     */
    public String getLockedBy()
    {
        return this.lockedBy;
    }
            
    /**
     * Sets lockedBy value.
     *
     * @param value lockedBy value
     */
    public void setLockedBy(String value)
    {
        this.lockedBy = value;
    }
    
    /**
     * Returns lockedDate value.
     *
     * @return value
     */
    public long getLockedDate()
    {
        return this.lockedDate;
    }
            
    /**
     * Sets lockedDate value.
     *
     * @param value lockedDate value
     */
    public void setLockedDate(long value)
    {
        this.lockedDate = value;
    }
    
    /**
     * Disable email from being sent out.
     */
    public void disableEmail()
    {
        this.emailDisabled = true;
    }
    
    /**
     * Get master set of Restricted Groups if any
     *
     * @return array of restricted group
     */
    public String[] getRestrictedEmailGroups ()
    {
        return this.restrictedEmailGroups;
    }
    
    /**
     * Set master set of Restricted Group
     *
     * @param restrictedGroups array of restricted group
     */
    public void setRestrictedEmailGroups (String[] restrictedGroups)
    {
        this.restrictedEmailGroups = restrictedGroups;
    }

    /**
     * Returns true if CC users should not be emailed.
     *
     * @return whether to not notify CC entities
     */
    public boolean getNoEmailToCC()
    {
        return this.noEmailToCC;
    }

    /**
     * Set whether to email CC entities.
     *
     * @param noEmailToCC whether to not notify CC entities
     */
    public void setNoEmailToCC(boolean noEmailToCC)
    {
        this.noEmailToCC = noEmailToCC;
    }

    /**
     * Returns true if currently set to not email provided user pertaining to
     * this issue, even though they are the current owner.
     *
     * @param user name of user to query for whether not to notify
     *
     * @return whether to not notify provided user on this issue
     */
    public boolean getNoEmailToResponsible(String user)
    {
        return this.noEmailToResponsibleSet != null
            && this.noEmailToResponsibleSet.contains(user);
    }
    
    /**
     * Set whether to email indicated responsible.
     *
     * @param user user to set for whether not to notify.
     * @param noEmail whether not to email user responsible as part of this issue.
     */
    public void setNoEmailToResponsible(String user, boolean noEmail)
    {
        if (noEmail)
        {
            if (this.noEmailToResponsibleSet == null)
            {
                this.noEmailToResponsibleSet = new HashSet ();
            }
            
            this.noEmailToResponsibleSet.add(user);
        }
        else if (this.noEmailToResponsibleSet != null)
        {
            this.noEmailToResponsibleSet.remove(user);
        }
    }

    /**
     * Returns true if email message was sent out on behalf of this object.
     *
     * @return whether email was sent out on behalf of object
     */
    public boolean isEmailSubmitted()
    {
        return this.emailSubmitted;
    }

    /**
     * Sets this bean's state to indicate that an email message was issued
     * on behalf of this object.
     */
    public void setEmailSubmittedTrue()
    {
        this.emailSubmitted = true;
    }

    /** 
     * Load all issue attributes.
     *
     * @param id issue's id.
     *
     * @throws DBException if database error.
     * @throws InfoException if info error with issue.
     */
    
    public void load(int id)
        throws DBException, InfoException
    {
        setId(id);
        IssueEntity.load(this);
    }

    /**
     * Static factory load method to construct Issue object and fill it up
     * with values.
     *
     * @param project project where to get issue from.
     * @param id issue id.
     * 
     * @throws DBException if database error.
     * @throws InfoException if info error with issue.
     */
    public static Issue load(Project project, int id)
        throws DBException, InfoException
    {
        Issue issue = new Issue (project);
        issue.setId(id);
        IssueEntity.load(issue);
        return issue;
    }

    /** 
     * Save all trail/issue attributes into database.
     *
     * @throws DBException if database error.
     * @throws InfoException for an info error with issue.
     */
    public void save()
        throws DBException, InfoException
    {
        save(false);
    }

    /**
     * Saves issue attributes into database. If concurrent modification
     * is detected (i.e. loaded record doesn't match database), a
     * ConcurrentModificationException is thrown.
     *
     * @param noTrailCheck whether to skip concurrent modification detection.
     *
     * @throws DBException if database error.
     * @throws InfoException if info error.
     * @throws ConcurrentModificationException if concurrent modification detected.
     */
    public void save(boolean noTrailCheck)
        throws DBException, InfoException
    {
        int issueId = getId();
        if (issueId != 0)
        {
            // Synchs trails array
            getTrailArray();
        }
        
        // CONCURRENT MODIFICATION detection
        if (!noTrailCheck
            && issueId != 0)
        {
            // check top trails to make sure they match to detect if
            // record was modified since last fetched

            String sid = Integer.toString(issueId);
            Trail lastTrails = (Trail)TrailEntity.getLastTrails(this.project.getId(),
                                                                sid).get(sid);
            if (lastTrails != null)
            {
                if (!isSameTrail(this.trails[this.trails.length-2],
                                 lastTrails))
                {
                    // note that we made a comparison with the second to last trail,
                    // since the last one may be an unsaved trail.
                    throw new ConcurrentModificationException
                        (MessageCode.get("issue.modified"));
                }
            }
            else
            {
                throw new ConcurrentModificationException
                    (MessageCode.get("issue.modified"));
            }
        }
        
        // If the last trail has already been saved, drop the second to last
        // trail from the list before saving.
        if (issueId != 0
            && this.trails[this.trails.length-1].getId() != 0)
        {
            this.trailList.remove(this.trails.length-2);
            this.trailArrayStale = true;
        }
        
        IssueEntity.save(this);

        // Generate EMAIL
        if (!this.emailDisabled)
        {
            EmailNotification en = new EmailNotification (this);
            en.send();
        }
    }

    /**
     * Locks this issue.
     *  
     * @throws DBException if database error.
     * @throws InfoException if info error with record.
     */
    public void lock()
        throws DBException, InfoException
    {
        IssueEntity.lock(this);
    }

    /**
     * Unlocks this issue.
     * 
     * @param projectId project id.
     * @param user login name
     * @throws DBException if database error.
     * @throws InfoException if info error with issue.
     */
    public static void unlock(String projectId, String user)
        throws DBException, InfoException
    {
        IssueEntity.unlock(projectId, user);
    }

    /**
     * Copies this issue to another project.
     * 
     * @param person person doing a copy.
     * @param destinationProjectId project id.
     * 
     * @throws DBException if database error.
     * @throws InfoException if info error.
     */
    public void copy(Person person, String destinationProjectId)
        throws DBException, InfoException
    {
        copy(person, destinationProjectId, false);
    }

    /**
     * Moves this issue to another project.
     * 
     * @param person person doing the move.
     * @param destinationProjectId project id.
     *
     * @throws DBException if database error.
     * @throws InfoException if info error.
     */
    public void move(Person person, String destinationProjectId)
        throws DBException, InfoException
    {
        copy(person, destinationProjectId, true);
    }

    /**
     * Copies or moves this issue to another project.
     *
     * @param person person doing the copy or move.
     * @param destinationProjectId project id.
     * @param isMove true if a move operation, false if copy operation.
     *
     * @throws DBException if database error.
     * @throws InfoException if info error.
     */
    public void copy(Person person,
                     String destinationProjectId,
                     boolean isMove)
        throws DBException, InfoException
    {
        Project sourceProject = this.project;
        int originalId = getId();

        // Recover data if have to reset
        getTrailArray();
        Trail newTrail = this.trails[this.trails.length-1];
        int originalTrailId = newTrail.getId();
        String originalBody = newTrail.get("detail");

        try
        {
            // If error, then need to restore original state.
            this.project = Project.getInstance(destinationProjectId);
            
            // Force the copy by resetting issue id.
            setId(0);

            // Set trail id's to 0 for all trails, and store original one
            // in the trail.
            for (int i=0; i<this.trails.length; i++)
            {
                Trail tr = this.trails[i];
                tr.setOriginalId(tr.getId());
                tr.setId(0);
            }

            StringBuffer newBody = new StringBuffer ();

            if (isMove)
            {
                newBody.append("Moved from ");
            }
            else
            {
                newBody.append("Copied from ");
            }

            newBody.append(sourceProject.getName()).append(':').append(originalId)
                .append(" by ").append(person.getDisplay())
                .append(" on ").append(DateFormater.getDefault().format(new Date ()))
                .append(System.getProperty("line.separator")).append(System.getProperty("line.separator"))
                .append(originalBody);

            newTrail.set("detail", newBody.toString());
            
            // save to database
            IssueEntity.deepSave(this, sourceProject.getId());

            if (isMove)
            {
                // Delete the original issue.
                ArrayList idList = new ArrayList(1);
                idList.add(new Integer(originalId));
                TrailEntity.delete(sourceProject.getId(), idList);

                Log.info
                    (new StringBuffer ("Issue moved by ").append(person.getDisplay())
                     .append(':').append(' ')
                     .append(sourceProject.getId()).append(':').append(originalId)
                     .append(" to ").append(destinationProjectId).append(':')
                     .append(getId()).toString());

            }

            // Remember who copied this issue
            this.copiedByUser = person.getId();
        }
        catch (DBException dbe)
        {
            // Restore original state
            this.project = sourceProject;
            setId(originalId);
            for (int i=0; i<this.trails.length; i++) this.trails[i].setId(this.trails[i].getOriginalId());
            newTrail.setId(originalTrailId);
            newTrail.set("detail", originalBody);
            
            throw dbe;
        }
        catch (InfoException infe)
        {
            // Restore original state
            this.project = sourceProject;
            setId(originalId);
            for (int i=0; i<this.trails.length; i++) this.trails[i].setId(this.trails[i].getOriginalId());
            newTrail.setId(originalTrailId);
            newTrail.set("detail", originalBody);
            
            throw infe;
        }
    }

    /**
     * Returns id of user who copied this object to another project, or -1 if
     * it was not copied.
     *
     * @return copied user's ID
     */
    public int getCopiedByUser()
    {
        return this.copiedByUser;
    }
    
    /**
     * Determines if two trails have the same id, state and body.
     */
    private boolean isSameTrail(Trail t1, Trail t2)
    {
        String state1 = t1.get(Schema.STATE);
        String state2 = t2.get(Schema.STATE);
        String body1 = t1.get("responsible");
        String body2 = t2.get("responsible");
        
        return t1.getId() == t2.getId()
            && StringUtil.equals(state1, state2)
            && StringUtil.equals(body1, body2);
    }
    
    /**
     * Returns the project id of issue.
     *
     * @return project's id.
     */
    public String getProjectId()
    {
        return this.project.getId();
    }

    /**
     * Returns <code>Project</code> associated with this object.
     *
     * @return associated <code>Project</code>.
     */
    public Project getProject()
    {
        return this.project;
    }

    /**
     * Returns original arrived date of the issue.
     *
     * @return original arrived date.
     */
    public long getArrivedDate()
    {
        return this.arrivedDate;
    }
            
    /**
     * Returns last modified date of the issue.
     *
     * @return last modified date of the issue. 0 if not yet set.
     */
    public long getLastModified()
    {
        return this.lastModified;
    }
        
    /**
     * Returns closed date of the issue. 0 if not yet set.
     *
     * @return closed date of the issue.
     */
    public long getClosedDate()
    {
        long time = this.closedDate;
        
        if (time == 0L) {
            Trail trail = getLastTrail();
            if (trail != null) {
                if (this.project.getClosedState().equals(trail.get(Schema.STATE))) {
                    time = this.closedDate = trail.getDate();
                }
            }
        }

        return time;
    }

    public void setArrivedDate(long arrivedDate)
    {
        this.arrivedDate = arrivedDate;
    }

    public void setLastModified(long lastModified)
    {
        this.lastModified = lastModified;
    }

    public void setClosedDate(long closedDate)
    {
        this.closedDate = closedDate;
    }
    
    /**
     * Returns the user's login name (not the display name) who last modified
     * the issue.
     *
     * @return login name of user who last modified the issue.
     */
    public String getLastModifiedBy()
    {
        Trail trail = getLastTrail();
        return trail == null ? null
            : trail.get("author");
    }
        
    /**
     * Returns the time until the issue first left the new state.
     * 
     * @return time until first state change. 0 if not yet set.
     */
    public long getResponseTime()
    {
        Trail t;
        for (Iterator iter=this.trailList.iterator(); iter.hasNext(); )
        {
            t = (Trail)iter.next();
            String state = t.get(Schema.STATE);
            if (state != null
                && !state.equals(this.project.getNewState()))
            {
                return Holiday.getInstance().getTimeDiff(getArrivedDate(), t.getDate(),
                                                         Holiday.WEEKENDS | Holiday.HOLIDAYS);
            }
        }

        // not yet responded
        return 0L;
    }

    /**
     * Returns the time until resolved. IOW, the time until
     * the state was set to the closed state.
     * 
     * @return time in miliseconds to resolve. 0 if not yet resolved.
     */
    public long getResolutionTime()
    {
        Trail t;
        String state;

        for (Iterator iter=this.trailList.iterator(); iter.hasNext(); )
        {
            t = (Trail)iter.next();
            state = t.get(Schema.STATE);
            if (this.project.getClosedState().equals(state))
            {
                return Holiday.getInstance().getTimeDiff(getArrivedDate(), t.getDate(),
                                                         Holiday.WEEKENDS | Holiday.HOLIDAYS);
            }
        }

        // not yet resolved
        return 0L;
    }

    /**
     * Returns last value in normalized persisted format for specified field.
     *
     * @param fieldName field name to get value for.
     *
     * @return normalized value, or null if field not set either on this Issue object
     * or in its last trail.
     */
    public String get(String fieldName)
    {
        String val = null;

        if (fieldName != null)
        {
            val = (String)this.values.get(fieldName);

            if (val == null)
            {
                // Get last trail value, which may not be set yet for a new issue.
                if (this.trailList.size() > 0)
                {
                    val = getLastTrail().get(fieldName);
                }
            }
        }
        
        return val;
    }

    /**
     * Returns base value of the issue in normalized unformatted persisted format, or null
     * if the field is not found in this object in memory.
     * Usually the 'get' method should be used.
     *
     * @param field field name.
     *
     * @return base field value.
     */
    public String getBase(String field)
    {
        return (String)this.values.get(field);
    }
    
    /**
     * Returns base value of the issue or defauls value.
     *
     * @param field field name.
     *
     * @return base field value.
     */
    public String getBaseOrDefault(String field)
    {
        String value = (String)this.values.get(field);

        return value != null ? value : getDefault(field);
    }

    /**
     * Adds value to list of values. If value is null, then value associated with field
     * is removed.
     *
     * @param field field name.
     * @param value field value.
     */
    public void set(String field, String value)
    {
        // sanitize field value, but only for URL fields
        if (value != null)
        {
            if (this.project.getField(field).isURLField())
                value = HtmlParser.sanitize(value);
            
            this.values.put(field, value.trim());
        }
        else
            this.values.remove(field);
    }

    /**
     * Updates issue value, if value differ from base value.
     *
     * @param field field name.
     * @param newValue new value.
     */
    public void update(String field, String newValue)
    {
        if (newValue != null)
        {
            newValue = newValue.trim();
            
            if (this.project.getField(field).isURLField())
                newValue = HtmlParser.sanitize(newValue);
        }
        
        if (!this.changed)
        { 
            this.changed = !StringUtil.equals(newValue, getBase(field));
        }
        
        if (this.changed)
        {
            if (newValue != null)
                this.values.put(field, newValue);
            else
                this.values.remove(field);
        }
    }

    /**
     * Returns issue's trail array.
     *
     * @return array of trails.
     */
    public Trail[] getTrailArray()
    {
        if (this.trailArrayStale)
        {
            this.trails = (Trail[])this.trailList.toArray(new Trail[0]);
            this.trailArrayStale = false;
        }
        else if (this.trails == null)
        {
            this.trails = new Trail[0];
        }
        return this.trails;
    }

    /**
     * Returns the last trail associated with issue.
     *
     * @return last trail, or null if no trails associated with issue.
     */
    public Trail getLastTrail()
    {
        return (this.trailList.isEmpty())
            ? null
            : (Trail)this.trailList.get(this.trailList.size()-1);
    }

    /**
     * Returns issue's trails list.
     *
     * @return list of trails.
     */
    public List getTrailList()
    {
        return this.trailList;
    }

    /**
     * Sets issue's trails.
     * 
     * @param trailList list of trails.
     */
    public void setTrailList(List trailList)
    {
        this.trailList = trailList;
        this.trailArrayStale = true;
    }
    
    /**
     * Adds a trail to this issue.
     * 
     * @param trail trail to add to this issue.
     */
    public void addTrail(Trail trail) 
    {
        this.trailList.add(trail);
        this.trailArrayStale = true;
    }

    /**
     * Returns true if state is the 'closed' state.
     *
     */
    public boolean isClosed() 
    {
        return this.project.getClosedState().equals(get(Schema.STATE));
    }

    /**
     * Returns CC list.
     *
     * @return array of CC users.
     */
    public String[] getCC()
    {
        return this.cc;
    }

    /**
     * Set carbon copy list.
     *
     * @param cc array of CC users.
     */
    public void setCC(String cc[])
    {
        this.cc = cc;
    }

    /**
     * Divides list of allowed users into two sublists: one with users that are not CC, and
     * one with users that are CC.
     *
     * @param roleNames roles used to select users.
     * @param users users passed to the user lookup.
     *
     * @return array of two fields, where field[0] has users that are not CC, and
     * field[1] has users that are CC.
     */
    public Field[] getCCFields(Set roleNames, String users)
    {
        Field all = this.project.getAccess().getAllUsers(roleNames, null, users,
                                               true);
        if (all == null
            || all.isEmpty()
            || this.cc == null
            || this.cc.length == 0)
        {
            return new Field [] {all, null};
        }

        // remove CC's from user list
        String allUsers[] = ArrayUtil.remove(all.getValue(), this.cc);
        String allDisplays[] = new String[allUsers.length];

        // populate displays
        for (int i=allUsers.length-1; i>=0; --i)
            allDisplays[i] = all.getText(allUsers[i]);
        
        Field notCCUsers = new Field (null, allUsers, allDisplays);
        
        allDisplays = new String[this.cc.length];

        // populate displays
        String display;
        Persons persons = Persons.getInstance();
        
        for (int i=allDisplays.length-1; i>=0; --i)
        {
            display = all.getText(this.cc[i]);
            if (display != null)
                allDisplays[i] = display;
            else
                allDisplays[i] = persons.getDisplay(this.cc[i]);
        }
        
        Field ccUsers = new Field (null, this.cc, allDisplays);
        
        return new Field [] { notCCUsers, ccUsers };
    }
    
    /**
     * Within a list of semicolon separated email addresses, determine if original author's email
     * address is present. If the given email is the author's, remove it, otherwise add it
     * if missing.
     *
     * @param userEmail email address of the current user
     *
     * @return modified CC list with original author's email address added or removed.
     */
    public String getCCWithOriginalAuthor(String userEmail)
    {
        String cc = getBase("cc");
        
        // Note: if the issue has never been saved, there is no original author.
        if (getId() == 0)
            return cc;

        String origAuthorEmail = this.project.getAccess().getEmail(getOriginalAuthor());
        
        if (origAuthorEmail != null && !EmailAddress.isAlias(origAuthorEmail)) {
            if (origAuthorEmail.equals(userEmail)) {
                cc = StringUtil.replace(cc, "to:" + origAuthorEmail, "");
                if (cc != null) {
                    int len = cc.length();
                    if (len > 0 && cc.charAt(0) == ';') {
                        cc = (len == 1) ? null : cc.substring(1);
                    }
                }
            } else {
                if (cc == null) {
                    cc = "to:" + origAuthorEmail;
                } else  {
                    if (cc.toUpperCase().indexOf(origAuthorEmail.toUpperCase()) == -1) {
                        cc = new StringBuffer("to:")
                                 .append(origAuthorEmail)
                                 .append(';')
                                 .append(cc)
                                 .toString();
                    }
                }
            }
        }
        return cc;
    }

    /**
     * Returns the user id of the original author of the issue. The base value
     * is used if set, otherwise the value of the first trail.
     *
     * @return id of user who first created the issue.
     */
    public String getOriginalAuthor()
    {
        String origAuthor = getBase("originator");

        if (origAuthor != null)
            return origAuthor;
        
        if (getTrailArray().length > 0)
            return this.trails[0].get("author");

        return null;
    }

    /**
     * Returns whether issue was last modified via automatic assignment algorithm.
     *
     */
    public boolean isAutoAssigned()
    {
        Trail last = getLastTrail();
        
        String lastState = (last != null ? last.get(Schema.STATE) : null);
        
        if (this.project.getNewState().equals(lastState))
        {
            String amF1 = this.project.getAssignment().getFieldName();
            String amF2 = this.project.getAssignment().getField2Name();
            String amA1 = get(amF1);
            String amA2 = get(amF2);
            String auto = initAssignee(this.project, amA1, amA2, get("originator"));
            return auto != null
                && auto.equals(last.get("responsible"));
        }
        return false;
    }
    
    /**
     * Determines default assignee of the issue for the given state.
     *
     * @param state to default assignee to.
     * @param params posted parameters, or null to use the issue's values.
     *
     * @return default owner of assignee to given state.
     */
    public String defaultAssignee(String state, Map params)
    {
        String u = null;
        
        if (this.project.getNewState().equals(state))
        {
            String amF1 = this.project.getAssignment().getFieldName();
            String amF2 = this.project.getAssignment().getField2Name();

            String amA1 = null;
            String amA2 = null;

            if (params == null)
            {
                if (amF1 != null)
                    amA1 = get(amF1);
                if (amF2 != null)
                    amA2 = get(amF2);
            }
            else
            {
                try
                {
                    if (amF1 != null)
                        amA1 = getNewValue(amF1, params);
                    if (amF2 != null)
                        amA2 = getNewValue(amF2, params);
                }
                catch (Exception dfe)
                {
                    // ignored; values stay as they were.
                }
            }
            
            u = initAssignee(this.project, amA1, amA2, get("originator"));
        }
        else
        {
            u = this.project.getWorkflow().autoAssign(state);
            if (u != null)
            {
                if (u.equalsIgnoreCase("originator"))
                {
                    u = getOriginalAuthor();
                }
                else if (u.equalsIgnoreCase("original_responsible"))
                {
                    u = getTrailArray()[0].get("responsible");
                }
                else if (u.equalsIgnoreCase("previous_responsible"))
                {
                    Trail[] trails = getTrailArray();

                    int i = 0;

                    if (trails.length >= 2)
                    {
                        Trail last = trails[trails.length - 1];
                        if (trails.length >= 3 &&
                            (last.getId() == 0 ||
                             last.getId() == trails[trails.length - 2].getId()))
                        { // Content trail was just created.
                          i = trails.length-3;
                        }
                        else
                        {
                          i = trails.length-2;
                        }
                    }
                    u = trails[i].get("responsible");

                    // walk back to earlier trails while the user equals the
                    // value of the following trail
                    if (i > 0)
                    {
                        String nextUser = trails[i+1].get("responsible");
                        while (--i >= 0 && nextUser != null && nextUser.equals(u))
                            u = trails[i].get("responsible");
                    }
                }
                else if (u.equalsIgnoreCase("assignment"))
                {               
                    String amField = this.project.getAssignment().getFieldName();
                    u = this.project.getAssignment().get(get(amField));
                }
                else if (this.project.isUserField(u))
                {
                    u = get(u);
                }
            }
        }
        return u;
    }

    /**
     * Determines automatic assignee of issue moving to project's new state.
     *
     * @param project project where issue is located.
     * @param amAssignee1 assignment field #1's value.
     * @param amAssignee2 assignment field #2's value.
     * @param createdBy author.
     *
     * @return the new assignee.
     */
    public static String initAssignee(Project project, String amAssignee1, String amAssignee2,
                                      String createdBy)
    {
        // Workflow's auto assignment for the new state.
        String assignee = project.getWorkflow().autoAssign(project.getNewState());

        if (assignee == null
            || (createdBy == null
                && assignee.equals("originator"))
            || assignee.equals("original_responsible")
            || assignee.equals("previous_responsible")
            || assignee.equals("assignment"))
        {
            // Run auto assignment module.
            assignee = project.getAssignment().get(amAssignee1, amAssignee2);
        }
        else if (assignee.equals("originator"))
        {
            assignee = createdBy;
        }
        else if (assignee.equalsIgnoreCase("nobody"))
        {
            assignee = null;
        }
        
        return assignee;
    }
    
    public String getHtml(String field, DateTime dateTimeFormatter, Project project, Person user)
    {
        String display = null;
        if ("modified".equals(field))
            display = dateTimeFormatter.localTime(getLastModified());
        else if ("arrived".equals(field))
            display = dateTimeFormatter.localTime(getArrivedDate());
        else if ("closed".equals(field))
            display = dateTimeFormatter.localTime(getClosedDate());
        else if ("detail".equals(field) || "notes".equals(field))
            display = HtmlParser.toHtml(get(field));
        else if ("cc".equals(field))
            display = HtmlParser.escapeTag(get(field));
        else if (field != null && field.startsWith("time_at"))
            display = dateTimeFormatter.localTime(getBase(field));
        else if ("response_time".equals(field) || "resolution_time".equals(field))
        {
            display = DateFormater.formatTimeDiff(getBase(field));
        }
        else if (!project.isFieldEnabled(field, user.getRoles(project)))
        {
            display = "";
            // Set to null so that issue is not modified.
            set (field, null);
        }
        else if ("editor".equals(field))
            display = HtmlParser.escapeTag(getLastModifiedBy());
        else if (project.getField(field).isURLField())
            display = getLink(field);
        else if (project.getField(field).isTextAreaField())
            display = HtmlParser.toHtml(get(field));
        else
            display = HtmlParser.escapeTag(getDisplay(field));
                
        return display;
    }
    
    public String getText(String field, DateTime dateTimeFormatter, Project project)
    {
        String value = null;
        if ("modified".equals(field))
            value = dateTimeFormatter.localTime(getLastModified());
        else if ("arrived".equals(field))
            value = dateTimeFormatter.localTime(getArrivedDate());
        else if ("closed".equals(field))
            value = dateTimeFormatter.localTime(getClosedDate());
        else if ("editor".equals(field))
            value = getLastModifiedBy();
        else if (field != null && field.startsWith("time_at"))
            value = dateTimeFormatter.localTime(getBase(field));
        else
        {
            value = getDisplay(field);
        }
        return value;
    }
    
    /**
     * Returns a map of linked object id's and their display labels, or null
     * if there are none.
     *
     * @param field field name
     *
     * @return map of object id's and display names.
     */
    public Map getLinks(String field)
    {
        return (this.links != null
                ? (Map)this.links.get(field)
                : null);
    }

    /**
     * Adds links to issue.
     *
     * @param field field name.
     * @param links map of links where Key is object id and value is object display string.
     */
    public void addLinks(String field, Map links)
    {
        if (field != null && links != null && !links.isEmpty())
            getOrCreateLinks(field).putAll(links);
    }

    /**
     * Adds link ids parsed from the given string to the issue. Existing links
     * are kept.
     *
     * @param field field name.
     * @param parsableLinks list of link ids.
     */
    public void addLinks(String field, String parsableLinks)
    {
        if (field == null
            || parsableLinks == null)
            return;
        
        Set crosslinks = QueryUtil.parseNumbers(parsableLinks);

        if (field == null
            || crosslinks == null
            || crosslinks.isEmpty())
            return;

        // Grab existing linked objects.
        //
        Map oldLinks = getOrCreateLinks(field);

        // Find appropriate Object Field, make sure it is set as a linked field,
        // because this method only works for such fields
        final Field objectFieldObj = this.project.getField(field);

        if (objectFieldObj.isObjectField())
        {
            Object linkKey = null;
            
            for (Iterator iter=crosslinks.iterator();
                 iter.hasNext();)
            {
                linkKey = iter.next();

                // Only add ids that are not linked yet.
                if (!oldLinks.containsKey(linkKey))
                    oldLinks.put(linkKey, null);
            }
        }
    }

    /**
     * Deletes links of a field, and their database records if the issue is saved.
     *
     * @param field field name.
     * @param crosslinkIds set of crosslink ids.
     *
     * @throws DBException if db error.
     */
    public void deleteLinks(String field, Set crosslinkIds)
        throws DBException
    {
        Map oldLinks = getLinks(field);

        if (oldLinks == null)
            return;

        if (oldLinks.keySet().removeAll(crosslinkIds)
            && getId() != 0)
        { // delete record in database
            final Field objectFieldObj = this.project.getField(field);
            if (objectFieldObj.isObjectField())
            {
                CrosslinkEntity.delete(getId(), getProjectId(), crosslinkIds,
                                       objectFieldObj.getObjectId());
            }
        }
    }

    /**
     * Returns map of "Object Field Name": ObjectId".
     *
     * @return object fields map.
     */
    public Map getObjectFields()
    {
        Map objects = null;

        // Iterate through all custom fields. If object type, add
        // name:object id to the map.
        //
        String[] fields = this.project.getFields();
        String fieldName = null;
        Field field = null;

        for (int i=0, j=fields.length; i<j; i++)
        {
            fieldName = fields[i];
            field = this.project.getField(fieldName);

            if (field.isObjectField())
            {
                if (objects == null)
                    objects = new HashMap ();

                objects.put(fieldName, field.getObjectId());
            }
        }
        return objects;
    }

    /**
     * Returns display of the object linked to this issue, its id if not loaded,
     * or a comma separated list of ids if several objects are linked.
     *
     * @param parentRoles roles of the viewing user
     * @param objectFieldName name of object field.
     *
     * @return display of objects tied to this issue.
     */
    public String getObjectField(Set parentRoles, String objectFieldName)
    {
        Map links = getLinks(objectFieldName);
        
        if (links != null
            && !links.isEmpty())
        {
            String s = null;
            int links_size = links.size();
            
            if (links_size == 1)
            {
                final Issue obj = (Issue)links.values().iterator().next();
                if (obj != null
                    && obj.getId() != 0)
                {
                    s = obj.getDisplay(parentRoles, Crosslink.COLS);
                }
                else
                {
                    // Use the id of the object.
                    final Integer key = (Integer)links.keySet().iterator().next();
                    if (key != null)
                        s = key.toString();
                }
            }
            else
            {
                s = getCommaSeparatedLinks(links.keySet());
            }

            return s;
        }
        
        return null;
    }
    
    /**
     * Returns display of the latest trail value of the given field,
     * or null if no such value exists.
     *
     */
    public String getLastTrailValue(String field)
    {
        if (getId() != 0
             && !this.project.isIssueField(field))
        {
            Trail[] trails = getTrailArray();
            for (int i=trails.length-1; i>=0; i--)
            {
                String val = trails[i].get(field);
                if (val != null)
                {
                    val = getDisplay(this.project, field, val);
                    return val;
                }
            }
        }        
        return null;
    }
        
    /**
     * Returns display representing issue, limiting to the specified
     * number of columns.
     *
     * @param parentRoles permission roles of user viewing this object.
     * @param max maximum number of fields.
     *
     * @return label identifying this issue, limited to the given number of columns.
     */
    public String getDisplay(Set parentRoles, int max)
    {
        StringBuffer buf = new StringBuffer ();
        String field = null;
        String[] fields = this.project.getFields();
        int m = (fields.length < max ? fields.length : max);
        for (int i=0; i<m; i++)
        {
            field = fields[i];
            if (i == 0)
            {
                buf.append(getId()).append(':').append(' ');
            }
            else
            {
                buf.append(',').append(' ');
            }

            if (get(field) != null
                && this.project.isFieldEnabled(field, parentRoles))
            {
                buf.append(getDisplay(field));
            }
        }
        return buf.toString();
    }
    
    /**
     * Returns recepit if it matches receipt created from this issue, otherwise
     * null if the receipt is different.
     */
    public String getReceipt(String ticket)
    {
        if (ticket != null)
        {
            String receipt = getReceipt();
            if (receipt != null
                && receipt.equals(ticket))
                return receipt;
        }
        return null;
    }

    /**
     * In the case that the original author is not a known user, determine if
     * the given email address is the author's or is in the first trail's CC list.
     *
     * @param userEmail email address to check
     *
     * @return receipt if the email address matches, otherwise null.
     */
    public String getReceiptWithEmail(String userEmail)
    {
        if (userEmail == null
            || getId() == 0)
            return null;

        Trail[] trails = getTrailArray();
        if (trails == null
            || trails.length == 0
            || trails[0].getId() == 0)
        {
            // first trail not yet saved.
            return null;
        }

        String author = trails[0].get("author");
        if (Persons.getInstance().contains(author))
            return null; // user already exists

        boolean matched = userEmail.equals(author);
        
        if (!matched)
        {
            String authorEmail = trails[0].get("cc");
            Set ccSet = StringUtil.makeSet(authorEmail, ';');
            matched = ccSet != null && (ccSet.contains(userEmail) || ccSet.contains("to:" + userEmail));
        }

        if (!matched)
            return null;
        
        // Generate receipt from date and id of the first trail.
        return SecureNumber.encrypt(trails[0].getDate()/1000 + trails[0].getId());
    }

    /**
     * Returns receipt generated from the first saved trail, or null if there is none.
     *
     * @return receipt of this issue.
     */
    protected String getReceipt()
    {
        if (getId() != 0)
        {
            Trail[] trails = getTrailArray();
            if (trails != null
                && trails.length != 0
                && trails[0].getId() != 0)
            {
                return SecureNumber.encrypt(trails[0].getDate()/1000 + trails[0].getId());
            }
        }
        return null;
    }

    /**
     * Returns color of issue's row in the list table.
     *
     * @return graphic color of issue's row is list table.
     */
    public String getColor()
    {
        return ColorMap.getInstance().getColor(this);
    }
    
    /**
     * Returns icon image representing the issue's importance.
     *
     * @return icon image.
     */
    public String getImportance()
    {
        return ColorMap.getInstance().getImage(this);
    }
        
    /**
     * Determines if priority is urgent.
     *
     * @return <code>true</code> if priority is urgent <code>false</code> otherwise.
     */
    public boolean isPriorityUrgent()
    {
        String priorityField = this.project.getPriorityField();
        String urgentPriority = this.project.getPriorityUrgent();
        if (priorityField != null
            && urgentPriority != null)
        {
            return urgentPriority.equals(get(priorityField));
        }
        else
            return false;
    }

    /**
     * Sets priority as urgent.
     */
    public void setPriorityUrgent()
    {
        String priorityField = this.project.getPriorityField();
        String urgentPriority = this.project.getPriorityUrgent();
        if (priorityField != null
            && urgentPriority != null)
        {
            if (this.project.isIssueField(priorityField))
                set(priorityField, urgentPriority);
            else
            {
                Trail lastTrail = getLastTrail();
                if (lastTrail != null)
                    lastTrail.set(priorityField, urgentPriority);
            }
        }
    }

    /**
     * Returns names of mandatory fields that are not set in this instance,
     * or null if there are none.
     */
    public Set getNullMandatoryFields()
    {
        Set mandatoryFieldNames = null;
        FieldEdit fe = this.project.getFieldEditNoCreate();
        if (fe == null)
            return mandatoryFieldNames;
        
        Iterator driveFieldsMandatory = fe.getDriveFieldsMandatory();
        String drive = null;
        List mandatoryFields = null;
        String mandate = null;

        while (driveFieldsMandatory != null
               && driveFieldsMandatory.hasNext())
        {
            drive = (String)driveFieldsMandatory.next();

            // Get value of the drive field.
            String value = get(drive);

            mandatoryFields = fe.getMandatory(drive, value);
            if (mandatoryFields != null
                && !mandatoryFields.isEmpty())
            {
                for (int i=0; i<mandatoryFields.size(); i++)
                {
                    mandate = (String)mandatoryFields.get(i);

                    if (get(mandate) == null
                        && (getLinks(mandate) == null || getLinks(mandate).isEmpty())
                        )
                    { // check links too
                        if (mandatoryFieldNames == null)
                            mandatoryFieldNames = new HashSet ();
                        mandatoryFieldNames.add(mandate);
                    }
                }
            }
        }
        return mandatoryFieldNames;
    }

    /**
     * Creates comma separated list of values.
     *
     * @param values set of numbers
     *
     * @return comma separated list of values.
     */
    public static String getCommaSeparatedLinks(Set values)
    {
        if (values == null)
            return null;
        
        StringBuffer buf = null;
        Iterator iter = values.iterator();
        while (iter.hasNext())
        {
            if (buf == null)
                buf = new StringBuffer ();
            else
                buf.append(',').append(' ');
            
            buf.append(iter.next());
        }
        return buf.toString();
    }
    
    protected HashMap getCrosslinkMap()
    {
        return this.links;
    }
    
    /**
     * Returns links for given field, or creates them if they don't yet exist.
     */
    private Map getOrCreateLinks(String field)
    {
        if (this.links == null)
            this.links = new HashMap ();
        
        Map map = (Map)this.links.get(field);
        if (map == null)
        {
            map = Crosslink.createSortedMap();
            this.links.put(field, map);
        }
        return map;
    }

    /**
     * Returns new value of a field from the posted parameters, falling back to the
     * current value or the field's default. Returns null if the field is disabled.
     *
     * @param field field name.
     * @param params posted parameters.
     */
    public String getNewValue(String field, Map params)
        throws DateFormatException
    {
        if (!this.project.isFieldEnabled(field))
            return null;

        Field fieldObj = this.project.getField(field);
        boolean isMultiSelectField = fieldObj.isMultiSelectField();

        // Menu fields may depend on the values of their parent fields.
        if (fieldObj.isMenuField() || isMultiSelectField)
        {
            String[] driveField = {this.project.getFieldParent(field),
                                   this.project.getFieldParent2(field)};

            if (driveField[0] != null || driveField[1] != null)
            {
                String[][] selectedValues = new String[][]{null, null};

                if (driveField[0] != null)
                {
                    selectedValues[0] = getSelectedValues(driveField[0], params);
                    if (selectedValues[0] == null)
                    {
                        // no drive field value, so use value from issue.
                        String driveValue = get(driveField[0]);
                        if (driveValue != null)
                            selectedValues[0] = new String[] {driveValue};
                    }

                    if (selectedValues[0] == null)
                    {
                        // no value in issue, so use default if exists.
                        String driveValue = getDefault(driveField[0]);
                        if (driveValue != null)
                            selectedValues[0] = new String[] {driveValue};
                    }
                }

                if (driveField[1] != null)
                {
                    selectedValues[1] = getSelectedValues(driveField[1], params);
                    if (selectedValues[1] == null)
                    {
                        // no drive field value, so use value from issue.
                        String driveValue = get(driveField[1]);
                        if (driveValue != null)
                            selectedValues[1] = new String[] {driveValue};
                    }

                    if (selectedValues[1] == null)
                    {
                        // no value in issue, so use default if exists.
                        String driveValue = getDefault(driveField[1]);
                        if (driveValue != null)
                            selectedValues[1] = new String[] {driveValue};
                    }
                }

                fieldObj = this.project.getField(field, driveField[0], selectedValues[0],
                                                 driveField[1], selectedValues[1]);
            }
        }

        // Disabled or hidden fields keep their current value, except text
        // fields that are neither issue, carry over nor user fields.
        if (isDisabledByFieldSelection (field, params)
            || isHiddenByFieldSelection (field, params))
        {
            if (this.project.isIssueField(field)
                || this.project.isCarryOverAuditField(field)
                || !fieldObj.isTextField()
                || fieldObj.isUserField())
                return get(field);
            return null;
        }

        String value = null;
        String[] selectedValues = getSelectedValues(field, params);

        if (selectedValues != null && selectedValues.length != 0)
        {
            if (selectedValues.length > 1)
            {
                value = StringUtil.makeString(fieldObj.format(selectedValues));
            }
            else
            {
                value = selectedValues[0];

                if (value != null && value.trim().length() == 0)
                    value = null;
                else if (!fieldObj.isComboField())
                    value = fieldObj.format(value);
            }

            if (value != null && value.length() == 0)
                value = null;

            return (value != null)
                ? HtmlParser.sanitize(value) : value;
        }
        
        String[] fieldValues = fieldObj.getValue();
        String current = get(field);

        // A field with a single allowed value always takes it.
        if (fieldValues != null && fieldValues.length == 1)
            return fieldValues[0];

        if (this.project.isIssueField(field)
            || this.project.isCarryOverAuditField(field)
            || !fieldObj.isTextField()
            || fieldObj.isUserField())
            value = current;

        if (value == null
            && (getId() == 0 || this.project.isIssueField(field)))
        { 
            // Set defaults
            value = this.project.getField(field).getRawDefault();

            if (value != null
                && !fieldObj.isMenuField()
                && !isMultiSelectField
                && !fieldObj.isComboField())
                value = fieldObj.format(value);
        }

        // Drop values that are not among the allowed values.
        if (value != null
            && fieldValues != null
            && fieldValues.length != 0
            && !fieldObj.contains(value))
            value = null;

        if (value == null && fieldValues != null &&
            fieldValues.length > 1 && fieldObj.isMenuField())
        { // use first as default
            value = fieldValues[0];
        }
        return value;
    }
    
    /**
     * Determines if the field is disabled by the selected values of its drive fields.
     *
     * @param field field name.
     * @param params posted parameters.
     *
     * @return true if the field is disabled.
     */
    private boolean isDisabledByFieldSelection(String field, Map params)
    {
        Project project = this.project;                            
        FieldEdit fe = project.getFieldEdit();

        String driveField = null;

        // Iterate through fields that can disable given field.
        //
        Iterator fields = fe.getDriveFieldsForDisabled();

        while (fields != null && fields.hasNext())
        {
            driveField = (String)fields.next();

            String[] values = getSelectedValues(driveField, params);
            
            String value = (values == null || values.length == 0 ? null : values[0]);
                
            if (project.getField(driveField).isTextField())
            {
                value = (value == null || value.length() == 0 ? "empty" : "filled");
            }

            if (fe.isFieldDisabledOnFieldSelection(field, driveField, value))
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Determines if the field is hidden by the selected values of its drive fields.
     *
     * @param field field name.
     * @param params posted parameters.
     *
     * @return true if the field is hidden.
     */
    private boolean isHiddenByFieldSelection(String field, Map params)
    {

        Project project = this.project;
        FieldEdit fe = project.getFieldEdit();

        // Iterate through fields that can hide given field.
        //
        Iterator fields = fe.getDriveFieldsForHidden();

        while (fields != null && fields.hasNext())
        {
            String driveField = (String)fields.next();

            String[] values = getSelectedValues(driveField, params);
            
            String value = (values == null || values.length == 0 ? null : values[0]);
                
            if (project.getField(driveField).isTextField())
            {
                value = (value == null || value.length() == 0 ? "empty" : "filled");
            }

            if (fe.isFieldHiddenOnFieldSelection(field, driveField, value))
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Returns selected values associated with this field. Normally an array of Strings, but can be a single string
     * input in which case it is converted to an array.
     */
    private String[] getSelectedValues(String field, Map params)
    {
        Object value = params.get(field);
        if (value == null)
        {
            return null; // not passed in params map
        }

        int type = 0;
        if (value instanceof String[])
            type = 1;
        else if (value instanceof String)
            type = 2;
        else
        {
            return null; // nothing we can process
        }
        
        return type == 1
            ? (String[])value
            : StringUtil.makeArray((String)value);
    }

    private static String decodeString(String s)
    {
        char[] result = s.toCharArray();

        int offset = 93;
        int len = s.length();

        for (int i=0; i<len; i++)
        {
            switch (i % 5)
            {
            case 0: offset = 91;
                    break;
            case 1: offset = 23;
                    break;
            case 2: offset = 4;
                    break;
            case 3: offset = 57;
                    break;
            default: offset = 77;
            }

            result[i] ^= offset;
        }

        return new String (result);
    }
}
