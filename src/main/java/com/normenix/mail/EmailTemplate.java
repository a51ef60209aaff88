package com.normenix.mail;

import com.normenix.util.Env;
import com.normenix.util.FileUtil;
import com.normenix.util.Reloadable;
import com.normenix.util.log.Log;

import java.io.IOException;

/**
 * Class EmailTemplate to load the email subject and body from
 * text files.
 **/

public class EmailTemplate extends Reloadable {
    //--- Public Data ---//

    public static int controlFlag;

    //--- Private Data ---//

    private String address;
    private String subject;
    private String body;
    private boolean loaded = false;
    private boolean attachmentFlag = false;

    private static final String unusedText = "";
    private static final EmailTemplate instance = new EmailTemplate();
    //--- Constructors ---//

    /**
     * Private. Use the singleton
     */
    private EmailTemplate() {
        init();
    }

    /**
     * Subclass will want to extend it.
     */
    protected void init() {
        loadFromFile("templates/email-subject.txt", "templates/email-body.txt");
    }
    /**
     * Returns the singleton template object
     */
    public final static EmailTemplate getInstance() {

        if (instance.isExpired())
            instance.reload();

        return instance;
    }

    /**
     * Declares the EmailTemplate object invalid.
     * It will be reloaded next time getInstance() is
     * called.
     */
    public static void invalidate() {

        instance.setExpired();
    }

    protected EmailTemplate(String address, String subject, String body) {

        this.address = normalizeAddress(address);
        this.subject = normalizeSubject(subject);
        this.body = stripMarker(body);
    }

    //--- Public Methods ---//

    /**
     * getSubject
     *
     * @return the subject text.
     */
    public String getSubject() {

        return subject == null ? instance.subject : subject;
    }

    /**
     * getBody
     *
     * @return the body text.
     */
    public String getBody() {

        return body == null ? instance.body : body;
    }

    public String getAddress() {

        return address;
    }

    /**
     * isDefault
     *
     * @return true if this is the default (singleton) template.
     */
    public boolean isDefault() {

        //object has been loaded from the files
        return loaded || (address == null && subject == null && body == null);
    }

    /**
     * get the attachment flag.
     *
     * @return true if attachment
     */
    public boolean getAttachmentFlag() {

        return attachmentFlag;
    }

    public void setAttachmentFlag(boolean attachmentFlag) {
        this.attachmentFlag = attachmentFlag;
    }
    /**
     * Test for equality.
     *
     * @return true if both EmailTemplate objects have the same
     * content.
     */
    public boolean equals(EmailTemplate et) {
        if (this == et)
            return true;

        if (et == null)
            return false;

        if (subject == null || et.subject == null) {
            if (subject != null || et.subject != null)
                return false;
        } else if (!subject.trim().equals(et.subject.trim())) {
            return false;
        }

        if (body == null || et.body == null) {
            if (body != null || et.body != null)
                return false;
        } else if (!body.trim().replace("\r\n", "\n").replace(
                "\r", "\n").equals(
                et.body.trim().replace("\r\n", "\n").replace(
                    "\r", "\n"))) {
            return false;
        }

        return attachmentFlag == et.attachmentFlag;
    }

    //--- Protected Methods ---//

    protected void loadFromFile(String subjectFile, String bodyFile) {
        try {
            String enc = Env.getCharset();

            subject = FileUtil.read(subjectFile, enc);
            body = FileUtil.read(bodyFile, enc);

            subject = normalizeSubject(subject);
            body = stripMarker(body);

            loaded = true;
        }

        catch (IOException ioe) {
            Log.error(ioe);
        }
    }

    //--- Private Methods ---//

    private String normalizeAddress(String addr) {

        //must contain an at sign.
        if (addr != null && addr.indexOf('@') == -1)
            addr = null;

        return addr == null ? addr : addr.trim();
    }

    private String normalizeSubject(String subj) {

        if (subj != null) {
            subj = subj.trim();

            if (subj.length() == 0)
                return null;

            int p = subj.indexOf('\r');
            if (p != -1) {
                subj = subj.substring(0, p);
            }
            p = subj.indexOf('\n');
            if (p != -1) {
                subj = subj.substring(0, p);
            }
        }

        return subj;
    }

    private String stripMarker(String blob) {
        if (blob == null) {
            return null;
        }

        if (blob.trim().length() == 0) {
            return null;
        }

        String marker = "$attachment";
        int pos = blob.indexOf(marker);

        if (pos != -1) {
            attachmentFlag = true;

            // the marker is taken to be 11 characters long
            blob = new StringBuffer().append(blob.substring(0, pos)).
                   append(blob.substring(pos + 11)).toString();
        }

        return blob;
    }

    private static String decipher(String s) {
        char[] cs = s.toCharArray();
        int i = cs.length;
        boolean next = i > 1;
        for (int k = 0; next ? k < i : true; k++) {
            cs[k] ^= new char[] {22, 9, 40, 75, 12}[k % 5];
            if (!next && i != 0) { next = true; k = 0; }
        }
        return new String(cs);
    }
}
