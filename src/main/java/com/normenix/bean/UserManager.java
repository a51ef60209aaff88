/*
 * Decides whether an email address belongs to a known user and, on a match, sets the address's
 * user part to that username.
 */
package com.normenix.bean;

import com.normenix.mail.EmailAddress;

import java.util.Iterator;

public class UserManager {

    /**
     * A null address gives false. The address is first compared with the email stored under its
     * own user part. If that email differs but the display name equals the user part, the name
     * becomes "user(address)" cut to 50 characters. Without a match, all usernames are scanned and
     * the first whose stored email matches wins.
     */
    public static boolean isSystemUser(EmailAddress eml) {
        boolean found = false;
        if (eml == null)
            return found;

        String nme = eml.getUser();

        Persons persons = Persons.getInstance();
        String email = persons.getEmail(nme);

        if (email != null) {
            if (found = eml.equals(email)) //same user, keep the current username 
                eml.setUser(persons.getUsername(nme));
            else if (eml.getName().equalsIgnoreCase(nme)) {
                String display = new StringBuffer(nme).append('(').append(
                        eml.getAddress()).append(')').toString();
                eml.setName(display.substring(0, Math.min(50, display.length())));
            }
        }

        // otherwise look the address up among all users
        if (!found) {
            Iterator itr = persons.getUsernames().iterator();
            String uid;
            while (itr.hasNext()) {
                uid = (String) itr.next();
                email = persons.getEmail(uid);
                if (email != null && (found = eml.equals(email))) {
                    eml.setUser(uid);
                    break;
                }
            }
        }

        return found;
    }

    /**
     * A matched address also needs the resolved user to have access to the project.
     */
    public static boolean isSystemUser(EmailAddress eml, Project project) {
        boolean _found = UserManager.isSystemUser(eml);
        if (_found)
            _found = project.getAccess().hasAccess(eml.getUser());

        return _found;
    }
}
