/*
 * Supplies the reminder e-mail subject and body templates, loaded from
 * "templates/reminder-subject.txt" and "templates/reminder-body.txt". One shared default instance
 * is built once, reloaded by getDefault after invalidate has marked it expired, and returned to
 * every caller. The public constructor takes explicit templates but falls back to the same files
 * when either template is null or blank.
 */
package com.normenix.bean;

import com.normenix.mail.EmailTemplate;

public class ReminderEmailTemplate extends EmailTemplate {

    /**
     * Built while the class initializes, so the template files are first read when the class is
     * first used.
     */
    private static final EmailTemplate defaultTemplate = new ReminderEmailTemplate();

    private ReminderEmailTemplate() {
        super(null, null, null);
        init();
    }

    /**
     * Fills in the subject and body from the two template files.
     */
    protected void init() {
        loadFromFile(
                "templates/reminder-subject.txt",
                "templates/reminder-body.txt"
        );
    }

    public static EmailTemplate getDefault() {
        // Reloads just when expired, so repeated calls after one invalidate trigger only one
        // reload.
        if (defaultTemplate.isExpired()) defaultTemplate.reload();
        return defaultTemplate;
    }

    public static void invalidate() {
        defaultTemplate.setExpired();
    }

    public ReminderEmailTemplate(String fileName, String subjectTemplate, String bodyTemplate) {
        super(fileName, subjectTemplate, bodyTemplate);
        // Any null or blank template replaces both the subject and body with the file contents,
        // not only the missing one.
        if (subjectTemplate == null) {
            loadFromFile(
                    "templates/reminder-subject.txt",
                    "templates/reminder-body.txt"
            );
        } else if (subjectTemplate.trim().length() == 0) {
            loadFromFile(
                    "templates/reminder-subject.txt",
                    "templates/reminder-body.txt"
            );
        } else if (bodyTemplate == null) {
            loadFromFile(
                    "templates/reminder-subject.txt",
                    "templates/reminder-body.txt"
            );
        } else if (bodyTemplate.trim().length() == 0) {
            loadFromFile(
                    "templates/reminder-subject.txt",
                    "templates/reminder-body.txt"
            );
        }
    }

    /**
     * Decode an obfuscated string.
     */

    private static String decodeString(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int i = 0;

        while (i < length) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 111;
                    break;
                case 1:
                    chars[i] ^= 70;
                    break;
                case 2:
                    chars[i] ^= 54;
                    break;
                case 3:
                    chars[i] ^= 23;
                    break;
                default:
                    chars[i] ^= 22;
                    break;
            }
            i++;
        }

        return new String(chars);
    }
}
