/*
 * Parses a raw MIME message into its sender, recipients, subject, date, urgency flag, body text
 * and attachments. Each constructor turns its input into bytes and passes them to parse, which
 * reads the headers from a MimeBodyPart and then walks the body tree with parsePart. parsePart
 * appends plain text, keeps HTML only as a fallback, and hands every other part to saveAttachment,
 * which stores it in attachmentMap. The results are held in instance fields that the getters
 * return unchanged. If any exception other than MailException occurs, the body text is replaced by
 * a notice and the whole raw message is kept as a single attachment.
 */
package com.normenix.mail;

import com.normenix.util.DateFormater;
import com.normenix.util.FileNameEncoder;
import com.normenix.util.FileUtil;
import com.normenix.util.log.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;

public class MailBody {

	protected static final String prefix = "<pre>";
	protected static final String suffix = "</pre>";
	
    /**
     * Plain-text parts joined by the platform line separator; getText prefers this buffer whenever
     * it is non-empty.
     */
    private StringBuffer text;
    /**
     * HTML bodies that were collected while no plain text had been seen yet; getText uses them
     * only when text is empty.
     */
    private StringBuffer alternateText;
    /**
     * Attachments keyed by the name returned from uniqueFileName, which is also the name stored
     * inside each Attachment.
     */
    private HashMap attachmentMap;
    private String charset;
    private String subject;
    private String[] received;
    /**
     * Every header as a "Name: value" line ending in '\n', whatever the platform separator is.
     */
    private String header;
    private String cc;
    /**
     * Both to and cc hold only the addresses containing '@', separated by ';', or null when none
     * qualify.
     */
    private String to;
    private Date date;
    private boolean urgent;
    private EmailAddress emailAddress;
    private static final String lineSeparator = System.getProperty("line.separator");

    /**
     * Construct a MailBody object from the String of the email body
     * @param content the content
     * @throws MailException
     * @exception MailException
     */
    public MailBody (String content) throws MailException {
        // getBytes uses the platform default charset, so non-ASCII content depends on that
        // setting.
        parse(content.getBytes());
    }
    /**
     * Construct a MailBody object from the InputStream of the email body
     * @param in
     * @throws MailException
     * @exception MailException
     */
    public MailBody (InputStream in) throws MailException {
        try {
            // readStream closes the stream, even when reading fails, so the caller must not reuse
            // it.
            byte[] msg = readStream(in);
            parse(msg);
        } catch (IOException e) {
            throw new MailException(e);
        }
    }

    public MailBody(byte[] b) throws MailException {
        parse(b);
    }
    
    private void parse(byte[] b) throws MailException {
        // The buffers and the map are created before the try block because the catch path below
        // writes to them.
        text = new StringBuffer();
        alternateText = new StringBuffer();
        attachmentMap = new HashMap();
        try {
            BodyPart part = new MimeBodyPart(new ByteArrayInputStream(b));
            Enumeration e = part.getAllHeaders();
            
            StringBuffer sb = new StringBuffer();
            while (e.hasMoreElements()) {
                Header h = (Header)e.nextElement();
                // Header values are kept raw here; only the fields extracted below are
                // MIME-decoded.
                sb.append(h.getName()).append(':').append(' ').append(h.getValue()).append('\n');
                
            }
            header=sb.toString();
            String[] from=part.getHeader("From");
            
            if (from!=null) {
                emailAddress=new EmailAddress(decodeText(from[0]));
            } else {
                // This is rethrown unchanged by the first catch, so a message without a sender
                // fails instead of taking the fallback path.
                throw new MailException("The mail has no sender (From header)");
            }
            String []subject=part.getHeader("Subject");
            if (subject!=null && subject.length>0) {
                this.subject=decodeText(subject[0]);
            }
	    
            String []received=part.getHeader("Received");
            if (received!=null) {
                this.received=new String[received.length];
                for (int i=0; i<this.received.length; i++) {
                    this.received[i] = decodeText(received[i]);
                }
            }
            String []date=part.getHeader("Date");
            if (date!=null) {
                try {
                    // A missing or unparseable Date header leaves date null and the failure is
                    // swallowed.
                    this.date=DateFormater.getRFC822().parse(decodeText(date[0]));
                } catch (Exception ig) {}
            }
	    
            String []to=part.getHeader("To");
            if (to!=null) {
                this.to=extractAddresses(decodeText(to[0]));
            }
            String []cc=part.getHeader("Cc");
            if (cc!=null) {
                this.cc=extractAddresses(decodeText(cc[0]));
            }
            String []importance=part.getHeader("X-Priority");
            if (importance!=null && importance.length>0 && importance[0]!=null) {
                if (importance[0].length()>0) {
                    int priority=decodeText(importance[0]).charAt(0);
                    // Since 0&1 is 0, this is true only when the first character is '1'; for
                    // example "1 (Highest)" is urgent, while "2" or "3 (Normal)" is not.
                    urgent = (priority=='1'?1:0&1)!=0;
                }
            }
            
            String importanceValue = null;
            // Each later header is consulted only while no earlier one has marked the mail urgent.
            if (!urgent) {
                importance=part.getHeader("Importance");
                if (importance!=null && importance[0]!=null) {
                    importanceValue = importance[0].toLowerCase();
                    urgent = importanceValue.equals("high");
                }
            }
            
            if (!this.urgent) {
                importance=part.getHeader("X-MSMail-Priority");
                if (importance!=null && importance[0]!=null) {
                    // a value already read from the previous header is compared instead
                    if (importanceValue == null) {
                        importanceValue = importance[0].toLowerCase();
                    }
                    urgent = importanceValue.equals("high");
                }
            }
            
            parsePart(part);
            
        } catch (MailException me) {
            throw me;
        } catch (Exception ex) {
            Log.error(new StringBuffer("Could not parse the mail: ").append(ex.toString()).toString());
            // Anything stored before the failure is dropped, so the raw message becomes the only
            // attachment and uniqueFileName starts from an empty map.
            attachmentMap.clear();
            String filename = uniqueFileName("message.eml");
            // Passing false makes appendText replace any partial body text with this notice.
            // Fields such as subject that were set before the failure keep their values.
            appendText(new StringBuffer("The mail could not be read; it is attached as ").append(filename).toString(), false);
            attachmentMap.put(filename, new Attachment(filename, "message/rfc822", b));
        }
    }

    private String decodeText(String s) throws IOException {
        if (s!=null) {
            s = MimeUtility.decodeText(s);
        }
        return s;
    }
    
    private String extractAddresses(String to) {
        String result=null;
        if (to==null) {
            return null;
        }
        StringTokenizer st = new StringTokenizer(to, ",;");
        StringBuffer out=null;
        while (st.hasMoreTokens()) {
            String address=st.nextToken();
            if (address!=null && address.indexOf('@')!=-1) {
                EmailAddress ea=new EmailAddress(address);
                if (out==null) {
                    out = new StringBuffer();
                } else {
                    out.append(';');
                }
                out.append(ea.getAddress());
            }
        }
        if (out!=null) {
            result=out.toString();
        }
        return result;
    }
    
    /**
     * return the <code>EmailAddress</code> from the sender
     * @return EmailAddress
     */
    public EmailAddress getEmailAddress() {
        return emailAddress;
    }
    /**
     * return the <code>user</code> from the sender
     * @return String
     */
    public String getUser() {
        // emailAddress is set near the start of parse, so these sender getters can meet null only
        // if building it failed and the fallback path ran.
        return emailAddress.getUser();
    }
    /**
     * Set/change the name of the sender
     */
    public void setName(String newName) {
        emailAddress.setName(newName);
    }
    /**
     * return the name from the sender (decoded)
     * @return String
     */
    public String getName() {
        return emailAddress.getName();
    }
    /**
     * return the address from the sender
     * @return String
     */
    public String getAddress() {
        return emailAddress.getAddress();
    }
    /**
     * return the correct From header
     * @return String
     */
    public String getFrom() {
        return emailAddress.getFrom();
    }
    /**
     * return the subject of the received message
     * @return String
     */
    public String getSubject() {
        return subject;
    }
    /**
     * return the Received headers from the received message
     * @return String[]
     */
    public String[] getReceived() {
        return received;
    }
    /**
     * return the To header from the received message
     * @return String
     */
    public String getTo() {
        return to;
    }
    /**
     * return the CC header from the received message
     * @return String
     */
    public String getCC() {
        return cc;
    }
    /**
     * return the date from the received message
     * @return Date
     */
    public Date getDate() {
        return date;
    }
    
    /**
     * whether the message is marked as urgent
     * @return boolean
     */
    public boolean isUrgent() {
        return urgent;
    }
    
    /**
     * return the body text, or the alternate text if there is no body text
     * @return String
     */
    public String getText() {
        // An empty text buffer falls back to the HTML collected in alternateText, which may itself
        // be empty.
        return (text.length()>0) ? text.toString() : alternateText.toString();
    }
    /**
     * return the charset
     * @return String
     */
    public String getCharset() {
        return charset;
    }
    /**
     * return a Collection of Attachment from the received message
     * @return Collection
     */
    public Collection getAttachments() {
        return attachmentMap.values();
    }
    /**
     * return the header of the message
     * @return String from the header
     */
    public String getHeader() {
        return header;
    }
    
    /**
     * Recurses through nested multiparts depth-first, so body text and attachments keep the order
     * in which they appear in the message. A part whose content is null is skipped entirely.
     */
    private void parsePart(BodyPart bp) throws IOException, MessagingException {
        Object o = bp.getContent();
        // A text part that carries a file name is stored as an attachment rather than read as body
        // text.
        boolean noFileName = bp.getFileName()==null;
        
        if (o != null) {
            if (bp.isMimeType("multipart/*")) {
                try {
                    Multipart mp = (Multipart) o;
                    int count = mp.getCount();
                    for (int i = 0; i < count; i++) {
                        parsePart(mp.getBodyPart(i));
                    }
                } catch (ClassCastException cce_na_net) {
                    // Logs where the content class and javax.mail.Multipart were loaded from;
                    // cachedClass is loaded once and then reused.
                    Log.error(new StringBuffer(cce_na_net.toString()).append(System.getProperty("line.separator")).append("Content ").append(o.getClass()).append(" from ").append(o.getClass().getProtectionDomain().getCodeSource().getLocation()).append(System.getProperty("line.separator")).append("javax.mail.Multipart from ").append((cachedClass == null ? (cachedClass = loadClass("javax.mail.Multipart")) : cachedClass).getProtectionDomain().getCodeSource().getLocation()).toString());
                    // treat content as text
                    addText(new String(readStream(bp.getInputStream())));
                }
            } else if (noFileName && bp.isMimeType("text/plain")) {
                addText((String)o);
            } else if (noFileName && bp.isMimeType("text/html")) {
                // HTML is kept only while no plain text has been gathered; a plain part that
                // appears later still wins in getText.
                if (text.length()==0) {
                    addAlternateText((String)o);
                }
                
            } else {
                saveAttachment(bp);
            }
        }
    }
    
    private void addText(String text) {
        appendText(text, true);
    }
    
    /**
     * With newLine true the text is appended after a separator. With false, any existing text is
     * deleted first, so the call replaces the body instead.
     */
    private void appendText(String text, boolean newLine) {
        int i=this.text.length();
        if (i>0) {
            if (newLine) {
                this.text.append(lineSeparator);
            } else {
                this.text.delete(0, i);
            }
        }
        this.text.append(WinMail.remove(text));
    }
    
    private void addAlternateText(String text) {
        if (alternateText.length()>0) {
            alternateText.append(lineSeparator);
        }
        alternateText.append(text);
    }
    
    /**
     * Returns the value of the first ';'-separated token containing "name". For example, in the
     * token ` filename="a b.txt"` the text after '=' is taken and the part between the quotes
     * gives "a b.txt". Empty quotes give null, an unquoted value that starts with a space is
     * trimmed, and a token without '=' gives null.
     */
    private String extractParam(String head) {
        String param = null;
        int i;
        if (head != null) {
            for (StringTokenizer stringTokenizer = new StringTokenizer(head, ";"); stringTokenizer.hasMoreTokens();) {
                String token = stringTokenizer.nextToken();
                if (token.indexOf("name") != -1) {
                    if ( (i = token.indexOf('=')) > 0 && token.length() > i) {
                        param = token.substring(i + 1);
                        // a quoted value is taken from between the quotes
                        if ( (i = param.indexOf('"')) != -1) {
                            int k = param.indexOf('"', i + 1);
                            if (k > i + 1) {
                                param = param.substring(i + 1 ,k);
                            } else {
                                param = null;
                            }
                    }
                    else if (param.indexOf(' ') == 0) {
                        param = param.trim();
                    }
                }
                return param;
            }
        }
    }
    return param;
}

private void saveAttachment(BodyPart bp) throws MessagingException, IOException {
	String filename=decodeText(bp.getFileName());
	// Unnamed text and PGP signature parts are dropped here, so they are neither body text nor
	// attachments.
	if (filename==null) {
		if (bp.isMimeType("text/*")
			|| bp.isMimeType("application/pgp-signature")) {
			return;
		} else {
			filename = "attachment";
		}
	}
	String contentType=bp.getContentType();
	// Strips parameters, so "application/pdf; name=x.pdf" is stored as "application/pdf".
	int i=contentType.indexOf(';');
	if (i>0) {
		contentType = contentType.substring(0,i);
	}
	byte[] content=readStream(bp.getInputStream());
	// The current map is passed in, and the returned name is used both as the map key and as the
	// attachment's name; a returned name that matched an existing key would replace that entry.
	String uniqueFname=uniqueFileName(filename);
	attachmentMap.put(uniqueFname, new Attachment(uniqueFname, contentType, content));
}

/**
 * Reads one byte at a time until end of stream and closes the stream in every case, including on
 * error.
 */
private byte[] readStream(InputStream in) throws IOException {
	try {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int x;
		while ( (x = in.read()) != -1) {
			buffer.write(x);
		}
		return buffer.toByteArray();
	} finally {
		if (in != null) {
			in.close();
		}
	}
}

private String uniqueFileName(String fname) {
	return FileNameEncoder.getUniqueFileName(fname, attachmentMap);
}

public static void main(String[] args) throws Exception {
	// Reads the file named by the first non-blank argument, or message.eml otherwise, and prints
	// every extracted field and each attachment name with its type.
	String msg = FileUtil.read(args != null && args.length > 0 && args[0].trim().length() > 0 ? args[0]
			: "message.eml", null);
	MailBody mb=new MailBody(msg);
	System.out.println(new StringBuffer("Header:\n").append(mb.getHeader()).toString());
	System.out.println("----");
	String[] s=mb.getReceived();
	if (s!=null) {
		for (int i=0; i<s.length; i++) {
			System.out.println(new StringBuffer("Received: ").append(s[i]).toString());
		}
	}
	System.out.println(new StringBuffer("Date: ").append(mb.getDate()).toString());
	System.out.println(new StringBuffer("To: ").append(mb.getTo()).toString());
	System.out.println(new StringBuffer("Cc: ").append(mb.getCC()).toString());
	System.out.println(new StringBuffer("User: ").append(mb.getUser()).toString());
	System.out.println(new StringBuffer("Name: ").append(mb.getName()).toString());
	System.out.println(new StringBuffer("Address: ").append(mb.getAddress()).toString());
	System.out.println(new StringBuffer("Subject: ").append(mb.getSubject()).toString());
	System.out.println("----");
	System.out.println(new StringBuffer("Text:\n").append(mb.getText()).toString());
	
	Iterator i=mb.getAttachments().iterator();
	System.out.println("Attachments:");
	while (i.hasNext()) {
		Attachment attachment=(Attachment) i.next();
		System.out.println(new StringBuffer(attachment.getName()).append(": ").append(attachment.getType()).toString());
	}
}

static Class cachedClass;
static Class loadClass(String s) {
	try {
		return Class.forName(s);
	} catch(ClassNotFoundException e) {
		throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
	}
}
/**
 * XORs each character with one of five constants picked by its position modulo 5, so applying it
 * twice returns the input.
 */
private static String decodeString (String s) {
	char[] result = s.toCharArray();
	for (int count = 0; count < result.length; count++) {
		int key;
		switch (count % 5) {
			case 0:
				key = 0x6b;
				break;
			case 1:
				key = 0x5f;
				break;
			case 2:
				key = 0x6d;
				break;
			case 3:
				key = 0x61;
				break;
			default:
				key = 0x63;
				break;
		}
		result[count] = (char) (result[count] ^ key);
	}
	return new String(result);
}

/**
 * Inner class holding the name, the parameter-free content type and the byte array exactly as
 * passed in; the array is stored by reference.
 */
public class Attachment {
    private byte[] content;
    private String type;
    private String name;
    
    public Attachment(String name, String type, byte[] content) {
        this.name=name;
        this.type=type;
        this.content=content;
    }

    public String getName() {
        return name;
    }
    public String getType() {
        return type;
    }
    public byte[] getContent() {
        return content;
    }
}
}
