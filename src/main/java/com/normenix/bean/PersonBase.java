package com.normenix.bean;

import com.normenix.mail.EmailAddress;
import com.normenix.util.MaskingUtil;

import java.io.Serializable;

/**
 * What every user account holds: the part of a person that Persons keeps in
 * memory for all users.
 */
public class PersonBase implements Serializable {
    private int id;
    private String username;
    private String group;
    private String fullname;
    private String email;
    private String password;
    private String salt;
    private String euid;
    /**
     * New accounts are active unless set otherwise.
     */
    private boolean active = true;

    public PersonBase() {
    }

    public PersonBase(String username) {
        this.username = username;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    /** The external user id, as a single sign-on provider names the user. */
    public String getEuid() {
        return euid;
    }

    public void setEuid(String euid) {
        this.euid = euid;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** True if the person's address is the alias that stands for no one. */
    public boolean isAlias() {
        // A person without an address is never the alias.
        return email != null && EmailAddress.isAlias(email);
    }

    /** The full name, else the masked user name. */
    public String getDisplay() {
        // A full name of only blanks counts as none. The user name is then shown masked.
        return fullname != null && fullname.trim().length() > 0 ? fullname : MaskingUtil.maskEmail(username);
    }

    /** Makes the alias address the person's address. */
    public void setAlias() {
        email = EmailAddress.getAlias();
    }

    /** The display name followed by the user name. */
    public String getDisplayWithUsername() {
        // Unlike getDisplay, the user name in parentheses is shown unmasked.
        return getDisplay() + " (" + username + ")";
    }

    /**
     * Identity is the user name alone, compared case-sensitively. Id and every other field are
     * ignored.
     */
    public boolean equals(Object o) {
        return o instanceof PersonBase && username != null && username.equals(((PersonBase) o).username);
    }

    public int hashCode() {
        // Matches equals: hashes the user name only.
        return username != null ? username.hashCode() : 0;
    }
}
