/*
 * Holds a reminder trigger's schedule, matching condition and actions, and passes loading, saving
 * and deleting to ReminderEntity. Durations are kept as whole minutes: setters combine days, hours
 * and minutes through toMinutes, the array getters split them back with splitMinutes, and the
 * Millis getters scale them to milliseconds. The sdt and cdt settings each turn into a
 * colon-separated "name:minutes[:holidayFlag]" string and are parsed back from it. The cdm setting
 * turns into "name:" followed by its values, which getCdm shortens at a '|' when longer than 255
 * characters. Actions are space-separated strings whose first token names a class and whose
 * remaining tokens are parameters.
 */
package com.normenix.bean;

import com.normenix.mail.EmailTemplate;
import com.normenix.persistence.DBException;
import com.normenix.persistence.ReminderEntity;
import com.normenix.util.InfoException;
import com.normenix.util.StringUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class Reminder extends Trigger {

    /**
     * Stays null until setActions is called, and addAction silently drops entries while it is
     * null.
     */
    private List actions;
    private int repeatInterval;
    private int repeatHolidayFlag;
    private String sdtName;
    private int sdtValue;
    private int sdtHolidayFlag;
    private String cdtName;
    private int cdtValue;
    private int cdtHolidayFlag;
    private String cdmName;
    /**
     * Values read with '|' as the separator by setCdm.
     */
    private String[] cdmValue;
    private EmailTemplate emailTemplate;

    public static final String separator = ":";

    public Reminder(String project, String name) {
        super(project, name);
    }

    public int getRepeatInterval() {
        return repeatInterval;
    }

    public void setRepeatInterval(int minutes) {
        this.repeatInterval = minutes;
    }

    public void setRepeatInterval(int day, int hour, int minute) {
        this.repeatInterval = toMinutes(day, hour, minute);
    }

    public long getRepeatIntervalMillis() {
        // The long literal makes the multiplication run in long, so large minute counts do not
        // overflow int.
        return this.repeatInterval * 60 * 1000L;
    }

    public int[] getRepeatIntervalArray() {
        return splitMinutes(this.repeatInterval);
    }

    public int getRepeatHolidayFlag() {
        return repeatHolidayFlag;
    }

    public void setRepeatHolidayFlag(int repeatHolidayFlag) {
        this.repeatHolidayFlag = repeatHolidayFlag;
    }

    public String getSdtName() {
        return sdtName;
    }

    public void setSdtName(String sdtName) {
        this.sdtName = sdtName;
    }

    public int getSdtValue() {
        // A stored value of 0 is replaced with 2880 minutes on first read, which getSdtArray
        // splits into {2, 0, 0}.
        if (this.sdtValue == 0) this.sdtValue = 2880;
        return sdtValue;
    }

    public void setSdtValue(int day, int hour, int minute) {
        this.sdtValue = toMinutes(day, hour, minute);
    }

    public long getSdtMillis() {
        return getSdtValue() * 60 * 1000L;
    }

    public int[] getSdtArray() {
        return splitMinutes(getSdtValue());
    }

    public int getSdtHolidayFlag() {
        return sdtHolidayFlag;
    }

    public void setSdtHolidayFlag(int sdtHolidayFlag) {
        this.sdtHolidayFlag = sdtHolidayFlag;
    }

    public String getSdt() {
        StringBuffer buf = new StringBuffer(getSdtName()).append(':')
            .append(getSdtValue());
        // The holiday flag is written only when it is non-zero, so "due:2880" and "due:2880:0"
        // parse back to the same state.
        if (sdtHolidayFlag != 0) buf.append(':').append(sdtHolidayFlag);
        return buf.toString();
    }

    /**
     * For example, "due:1440:1" sets name "due", value 1440 and flag 1; fewer than two tokens
     * changes nothing, and a non-numeric value leaves the old value while the name is still
     * replaced.
     */
    public void setSdt(String sdt) {
        if (sdt != null) {
            StringTokenizer tok = new StringTokenizer(sdt, separator);
            if (tok.countTokens() >= 2) {
                this.sdtName = tok.nextToken();
                try {
                    this.sdtValue = Integer.parseInt(tok.nextToken());
                } catch (NumberFormatException nfe) {
                }
                if (tok.hasMoreTokens()) {
                    try {
                        this.sdtHolidayFlag = Integer.parseInt(tok.nextToken());
                    } catch (NumberFormatException nfe) {
                    }
                }
            }
        }
    }

    public String getCdtName() {
        return cdtName;
    }

    public void setCdtName(String cdtName) {
        this.cdtName = cdtName;
    }

    public int getCdtValue() {
        return cdtValue;
    }

    public void setCdtValue(int day, int hour, int minute) {
        this.cdtValue = toMinutes(day, hour, minute);
    }

    public long getCdtMillis() {
        return this.cdtValue * 60 * 1000L;
    }

    /**
     * A negative cdtValue carries this flag; its size is the duration.
     */
    public boolean getCdtTimeFlag() {
        return cdtValue < 0;
    }

    public void setNegativeCdtValue() {
        // Each call flips the sign, so calling it twice restores the original value.
        this.cdtValue *= -1;
    }

    public int[] getCdtArray() {
        if (this.cdtValue < 0) {
            // Splitting the absolute value keeps all three parts non-negative; for -90,
            // splitMinutes receives 90 and returns {0, 1, 30}.
            return splitMinutes(-this.cdtValue);
        }
        return splitMinutes(this.cdtValue);
    }

    public int getCdtHolidayFlag() {
        return cdtHolidayFlag;
    }

    public void setCdtHolidayFlag(int cdtHolidayFlag) {
        this.cdtHolidayFlag = cdtHolidayFlag;
    }

    public String getCdt() {
        // Null tells the caller that no cdt is set, either because there is no name or because the
        // value is 0.
        if ((cdtName == null) || (cdtValue == 0)) return null;
        StringBuffer buf = new StringBuffer(cdtName).append(':').append(cdtValue);
        if (cdtHolidayFlag != 0) buf.append(':').append(cdtHolidayFlag);
        return buf.toString();
    }

    public void setCdt(String cdt) {
        if (cdt != null) {
            StringTokenizer tok = new StringTokenizer(cdt, separator);
            if (tok.countTokens() >= 2) {
                this.cdtName = tok.nextToken();
                try {
                    this.cdtValue = Integer.parseInt(tok.nextToken());
                } catch (NumberFormatException nfe) {
                }
                if (tok.hasMoreTokens()) {
                    try {
                        this.cdtHolidayFlag = Integer.parseInt(tok.nextToken());
                    } catch (NumberFormatException nfe) {
                    }
                }
            }
        }
    }

    public String getCdmName() {
        return cdmName;
    }

    public void setCdmName(String cdmName) {
        this.cdmName = cdmName;
    }

    public String[] getCdmValue() {
        return cdmValue;
    }

    public void setCdmValue(String[] cdmValue) {
        this.cdmValue = cdmValue;
    }

    public String getCdm() {
        if ((this.cdmValue == null) || (this.cdmValue.length == 0))
            return null;
        // This default is written back to the field, not only used for the returned string.
        if (cdmName == null)
            cdmName = "state";
        String value = new StringBuffer(cdmName).append(':')
            .append(toString(this.cdmValue)).toString();
        // If there is a '|' at or before index 254, the string is cut just after it, so a
        // 300-character value with its last pipe at 250 becomes 251 characters ending in '|'.
        // setCdm then re-parses it so cdmName and cdmValue match what was returned. Without such a
        // pipe, the full-length value is returned unchanged.
        if (value != null &&
                          value.length() > 255) {
            // need to trim
            int pipePosition = value.lastIndexOf('|', 254);
            if (pipePosition > 0) {
                value = value.substring(0, pipePosition + 1);
                setCdm(value);
            }

        }
        return value;
    }

    public void setCdm(String cdm) {
        // Strings of length 0 or 1 leave the fields unchanged; text with no colon is read as
        // values under the name "state".
        if ((cdm != null) && (cdm.length() > 1)) {
            int colonIndex = cdm.indexOf(':');
            if (colonIndex != -1) {
                this.cdmName = cdm.substring(0, colonIndex);
                this.cdmValue = StringUtil.makeArray(cdm.substring(colonIndex + 1), '|');
            } else {
                this.cdmName = "state";
                this.cdmValue = StringUtil.makeArray(cdm, '|');
            }
        }
    }

    public List getActions() {
        return actions;
    }

    public void setActions(List actions) {
        this.actions = actions;
    }

    public void addAction(String action) {
        if ((actions != null) && (action != null) && (action.trim().length() != 0)) {
            actions.add(action);
        }
    }

    public EmailTemplate getEmailTemplate() {
        // Reminders without their own template share the default, which is reloaded when it has
        // expired.
        return (emailTemplate == null)
                ? ReminderEmailTemplate.getDefault()
                : emailTemplate;
    }

    public void setEmailTemplate(EmailTemplate emailTemplate) {
        this.emailTemplate = emailTemplate;
    }

    public String getActionClass(String action) {
        // For "Mailer.class to@x", the first token "Mailer.class" loses its 6-character suffix and
        // "Mailer" is returned.
        String theClass = action.split(" ")[0];
        if (theClass.endsWith(".class")) {
            theClass = theClass.substring(0, theClass.length() - 6);
        }
        return theClass;
    }

    public String[] getActionParams(String method) {
        Iterator iter = actions.iterator();
        while (iter.hasNext()) {
            String action = (String) iter.next();
            // Prefix match: the first action whose text starts with method is used, even if its
            // class name is longer than method.
            if (action.startsWith(method)) {
                String[] all = action.split(" ");
                // Null means either no matching action or a matching action with no parameters.
                if (all.length == 1) return null;
                String[] params = new String[all.length - 1];
                System.arraycopy(all, 1, params, 0, params.length);
                return params;
            }
        }
        return null;
    }

    public void load() throws DBException, InfoException {
        ReminderEntity.load(this);
    }

    public void resetTimestamp(Issue[] issues) throws DBException, InfoException {
        // Only the first issue's project is checked; if it differs from this reminder's project,
        // nothing is updated.
        if ((issues == null) || (issues.length == 0)) return;
        String projectId = issues[0].getProjectId();
        if ((projectId == null) || (!projectId.equals(getProject()))) return;
        // Issue ids go into a set, so duplicate issues produce one entry.
        Set set = new HashSet(issues.length);
        for (int i = 0; i < issues.length; i++) {
            set.add(new Integer(issues[i].getId()));
        }
        ReminderEntity.setTimestamp(this, set);
    }

    public void save() throws DBException, InfoException {
        ReminderEntity.save(this);
    }

    public void delete() throws DBException, InfoException {
        ReminderEntity.delete(this);
    }

    public static Reminder[] loadAll() throws DBException, InfoException {
        return ReminderEntity.loadAll();
    }

    public static void delete(String project, String id) throws DBException, InfoException {
        ReminderEntity.delete(project, id);
    }

    // =============================================================
    // PRIVATE
    // =============================================================

    private int toMinutes(int day, int hour, int minute) {
        // Clamping each part keeps the total within int range: the extremes give 1,000,000 * 1440
        // + 2400 * 60 + 144,000 = 1,440,288,000 minutes, below Integer.MAX_VALUE.
        if (day > 1000000) day = 1000000;
        if (day < -1000000) day = -1000000;
        if (hour > 2400) hour = 2400;
        if (hour < -2400) hour = -2400;
        if (minute > 144000) minute = 144000;
        if (minute < -144000) minute = -144000;
        // For 2 days, 3 hours and 15 minutes: 15 + (48 + 3) * 60 = 3075.
        return minute + (day * 24 + hour) * 60;
    }

    private int[] splitMinutes(int minutes) {
        if (minutes > 144288000) minutes = 144288000;
        if (minutes < -144288000) minutes = -144288000;
        int[] ret = new int[3];
        // Integer division truncates toward zero: 3075 gives 51 hours, then {2, 3, 15}, while -90
        // gives {0, -1, -30}, so a negative input yields non-positive parts.
        int hours = minutes / 60;
        ret[0] = hours / 24; // days
        ret[1] = hours - ret[0] * 24; //hours
        ret[2] = minutes - hours * 60; // minutes
        return ret;
    }
    /**
     * Decode an obfuscated string.
     */

    private static String decodeString (String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int i = 0;

        while (i < length) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 123;
                    break;
                case 1:
                    chars[i] ^= 56;
                    break;
                case 2:
                    chars[i] ^= 105;
                    break;
                case 3:
                    chars[i] ^= 86;
                    break;
                default:
                    chars[i] ^= 3;
                    break;
            }
            i++;
        }

        return new String(chars);
    }
}
