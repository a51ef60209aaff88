package com.normenix.bean;

import com.normenix.persistence.FileEntity;
import com.normenix.persistence.TrailEntity;
import com.normenix.util.HtmlParser;
import com.normenix.util.Label;
import com.normenix.util.StringUtil;
import com.normenix.util.SystemProperties;
import com.normenix.util.log.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Trail extends Record {
    private static final Set carryOverFields; // ids of fields carried over to the next trail
    static {
        String str = SystemProperties.getProperty("trail.carryover");
        carryOverFields = StringUtil.makeSet(str, ",");
    }

    private static final boolean dateOnClose = SystemProperties
            .getPropertyAsBoolean("trail.date.on.close", false);

    private HashMap fields = new HashMap();

    private Issue issue;
    private File[] filenames;
    private Collection files;

    private long date;

    private String notes;

    private int originalId;

    public Trail(Issue issue) {
        this.issue = issue;
    }

    public Object clone() {
        Trail trail = new Trail(issue);
        trail.fields = new HashMap(fields.size());
        trail.fields.putAll(fields);
        trail.date = date;

        return trail;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;

        // adjust trail date to make sure
        // dates always sequencing
        if (getId() == 0 && this.date != 0) {
            List trailList = issue.getTrailList();
            int last = trailList.size();
            if (last > 0) {
                Trail trail = (Trail) trailList.get(--last);
                if (trail == this)
                    if (last > 0)
                        trail = (Trail) trailList.get(--last);

                if (trail.getId() != 0 && trail != this && this.date <= trail.getDate())
                    this.date = trail.getDate() + 1000L;
            }
        }
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void updateNotes(String text) throws Exception {
        TrailEntity.updateNotes(getProject().getId(), getId(), text);
    }

    public void updateDetail(String text) throws Exception {
        TrailEntity.updateDetail(getProject().getId(), getId(), text);
        set("detail", text);
    }

    public File[] getFilenames() {
        return filenames;
    }

    public void setFilenames(File[] filenames) {
        this.filenames = filenames;
    }

    public Collection getFiles() {
        return files;
    }

    public Collection getFilesSaved() {
        //no file, return now!
        if (filenames == null || filenames.length == 0)
            return files;

        // query the saved files if filenames exist but files not.
        if (files == null) {
            try {
                return FileEntity.loadFiles(getProject().getId(), getId());
            } catch (Exception ex) {
                Log.error(ex);
            }
        }

        return files;
    }

    public void setFiles(Collection files) {
        this.files = files;
    }

    public void addFile(File file) {
        if (files == null)
            files = new HashSet();

        files.add(file);
    }

    public String get(String fieldname) {
        return (String) fields.get(fieldname);
    }

    public void set(String fieldname, String value) {
        if (value != null) {
            if (getProject().getField(fieldname).isURLField())
                value = HtmlParser.sanitize(value);

            fields.put(fieldname, value.trim());
        } else
            fields.remove(fieldname);
    }

    public int getOriginalId() {
        return originalId;
    }

    public void setOriginalId(int originalId) {
        this.originalId = originalId;
    }

    public Issue getIssue() {
        return issue;
    }

    /**
     * <p>
     * Get the project associated with this trail.
     * </p>
     * 
     * @return project
     */
    public Project getProject() {
        return getIssue().getProject();
    }

    /**
     * <p>
     * Sets the state and the assignee of this trail. The next state must be
     * allowed by the workflow for the given groups. The assignee falls back to
     * the workflow default of the state and then to the user.
     * </p>
     */
    public void set(Set groups, String lastState, String nextState,
            String user, String assignee, boolean keepAssignTo) throws PermissionException {

        Project project = getProject();
        String[] nextStates = project.getWorkflow().nextAllowed(lastState, groups);
        if (nextStates == null || nextStates.length == 0) {
            if (nextState != null && !nextState.equals(lastState))
                throw new PermissionException("state not allowed: " + nextState);

            nextState = lastState;
        } else if (nextState == null) {
            if (project.getClosedState().equalsIgnoreCase(lastState)) {
                nextState = nextStates.length > 1 ? (lastState.equals(nextStates[0]) ? nextStates[1]
                        : nextStates[0])
                        : nextStates[0];

                // unknown user: assign based on the workflow of the new state
                if (assignee == null && !Persons.getInstance().contains(user))
                    assignee = issue.defaultAssignee(project.getNewState(), null);
            } else
                nextState = lastState;
        }
        else if (!nextState.equals(lastState)) {
            boolean found = false;
            for (int ii = 0; ii < nextStates.length; ii++)
                if (found = nextState.equals(nextStates[ii]))
                    break;

            if (!found)
                throw new PermissionException("state not allowed: " + nextState);
        }

        set(Schema.STATE, nextState);

        if (dateOnClose && lastState != null
                && lastState.equalsIgnoreCase(nextState)
                && project.getClosedState().equalsIgnoreCase(lastState))
            setDate(1);

        if (assignee != null && assignee.length() == 0)
            assignee = null;

        if (assignee == null || assignee.equalsIgnoreCase(user)) {
            if (nextState != null && (!nextState.equals(lastState) || keepAssignTo))
                assignee = issue.defaultAssignee(nextState, null);
        }

        if (assignee == null || !project.getAccess().hasAccess(assignee))
            assignee = user;

        set("responsible", assignee);
    }

    /**
     * <p>
     * Get the cc value formatted for display, with users shown by their
     * display names.
     * </p>
     * 
     * @param label
     */
    public String getCCFormated(Label label) {
        String cc = (String) fields.get("cc");
        if (cc == null)
            return null;

        String ext = null;
        int idx = cc.indexOf('|');
        if (idx != -1) {
            ext = cc.substring(idx);
            cc = cc.substring(0, idx);
        }

        StringBuffer buffer = new StringBuffer();
        if (cc.startsWith("no_email")) {
            int prefixed = "no_email".length();
            buffer.append('[').append(label.get("no_email")).append(
                    ']');
            if (cc.length() > prefixed)
                cc = cc.substring(prefixed);
            else
                cc = null;
        } else if (cc.startsWith("no_cc")) {
            int prefixed = "no_cc".length();
            buffer.append('[').append(label.get("no_cc")).append(
                    ']');
            if (cc.length() > prefixed)
                cc = cc.substring(prefixed);
            else
                cc = null;
        }

        String[] emails = null;
        int atIdx = cc != null ? cc.lastIndexOf('@') : -1;
        if (atIdx != -1) {
            idx = cc.indexOf(';', atIdx);
            if (idx != -1) {
                buffer.append(cc.substring(0, idx++));
                emails = StringUtil.makeArray(cc.substring(idx), ";");
            } else
                buffer.append(cc).toString();
        } else if (cc != null)
            emails = StringUtil.makeArray(cc, ";");

        // convert email to name
        if (emails != null) {
            Persons persons = Persons.getInstance();
            for (int ii = 0; ii < emails.length; ii++)
                buffer.append(';').append(persons.getDisplay(emails[ii]));
        }

        if (ext != null)
            buffer.append(ext);

        return buffer.length() > 0 ? buffer.toString() : null;
    }

    /**
     * <p>
     * Whether the specified field is changed by comparing with the previous
     * trail.
     * </p>
     * 
     * @param fieldname
     * @return true if field is changed otherwise false
     */
    public boolean isChanged(String fieldname) {
        Trail[] trails = issue != null ? issue.getTrailArray() : null;
        if (trails == null || trails.length == 0)
            return true;

        Trail pre = null;
        for (int ii = 0; ii < trails.length; ii++) {
            if (trails[ii].getId() == this.getId()) {
                if (pre == null)
                    break;

                String cur = this.get(fieldname);
                String preStr = pre.get(fieldname);
                return !StringUtil.equals(cur, preStr);
            } else
                pre = trails[ii];
        }

        return true;
    }

    /**
     * <p>
     * Whether the specified field can be carried over to next trail after
     * saving.
     * </p>
     * 
     * @param fieldid id of field
     * @return true if the specified field can be carried over
     */
    protected static boolean isFieldCarryOver(int fieldid) {
        return carryOverFields != null
                && carryOverFields.contains(Integer.toString(fieldid));
    }

    /**
     * <p>
     * Whether the specified field can be carried over to next trail after
     * submitted.
     * </p>
     * 
     * @param fieldname
     * @return true if the specified field can be carried over
     */
    protected static boolean isFieldCarryOver(String fieldname) {
        return carryOverFields != null
                && fieldname != null
                && fieldname.startsWith("audit_")
                && carryOverFields.contains(fieldname.substring(6));
    }

    // xor every character with a key that cycles every five positions
    private static String decrypt(String input) {
        char[] chs = input.toCharArray();
        int len = chs.length;

        int ii = 0;
        do {
            int xorKey;
            switch (ii % 5) {
                case 0:
                    xorKey = 0x57;
                    break;
                case 1:
                    xorKey = 0x52;
                    break;
                case 2:
                    xorKey = 0x08;
                    break;
                case 3:
                    xorKey = 0x79;
                    break;
                default:
                    xorKey = 0x57;
                    break;
            }

            chs[ii] = (char) (chs[ii] ^ xorKey);
            ii++;
        } while (ii < len);

        return new String(chs);
    }
}
