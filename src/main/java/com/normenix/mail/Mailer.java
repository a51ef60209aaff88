/*
 * Builds one mail sender, created eagerly when the class loads, from the "mail" properties and
 * sends MIME messages through JavaMail. The constructor reads the properties once, sets up
 * authentication, STARTTLS, timeouts and the default sender, and creates the Session; a runtime
 * failure there is kept and surfaced when a send first opens a transport. The public send variants
 * turn recipient strings or collections into Address arrays and funnel into two Address-based
 * methods, which open one connected Transport, call sendTo once per message and close it in a
 * finally block. sendTo builds headers, wraps plain text around embedded html sections and adds
 * attachments as extra parts.
 */
package com.normenix.mail;

import com.normenix.security.SecureData;
import com.normenix.util.BooleanUtil;
import com.normenix.util.Env;
import com.normenix.util.HtmlParser;
import com.normenix.util.PropertyLoader;
import com.normenix.util.log.Log;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

public class Mailer {

    private static final String emptyFirst = "";
    private static final String emptySecond = "";
    private static final String emptyThird = "";
    
    /**
     * Set only by the constructor from mail.<protocol>.from; stays null when that property is
     * absent or unparseable, and is then the fallback From and Reply-To for every send without an
     * explicit sender.
     */
    private static Address[] defaultSender;
    private static EmailAddress defaultFrom;

    /**
     * Only reported through isDisabled; the send methods themselves do not check it, so callers
     * must.
     */
    private boolean disabled = false;
    private Session session;
    /**
     * Holds a constructor failure; openTransport rethrows it, so the error appears on the first
     * send rather than at class loading.
     */
    private MailException initFailure = null;
    /**
     * When true, openTransport connects to and closes the mail store before every transport
     * connection.
     */
    private boolean connectStore = false;
    private String charset = null;
    
	/**
	 * Created during class initialisation; the two static address fields above carry no
	 * initialiser, so the values the constructor writes into them are not overwritten afterwards.
	 */
	private static Mailer instance = new Mailer();

	/**
	 * Caches the class looked up for the diagnostic log in openTransport, so the lookup runs at
	 * most once per class.
	 */
	static Class transportLoaderClass;
	static Class storeLoaderClass;
	
	/**
	 * Only RuntimeException is caught, so a failure anywhere in the setup leaves session unset and
	 * records initFailure.
	 */
	private Mailer() {
        try {
            Properties props = PropertyLoader.getProperties("mail");
            
            disabled = BooleanUtil.getBoolean(props.getProperty("mail.disabled"), false);

            // An empty or missing mail.charset falls back to the environment charset; the later
            // null checks still allow a null result.
            charset = props.getProperty("mail.charset");
            if(charset == null || charset.length() == 0) {
				charset = Env.getCharset();
            }

            // Written back so the session sees the protocol explicitly even when it came from the
            // "smtp" default; all later keys are built from it.
            String smtpKey = props.getProperty("mail.transport.protocol", "smtp");
			
            props.setProperty("mail.transport.protocol", smtpKey);
			String addrKey = "mail." + smtpKey + ".from";
			// Removed rather than read, so the Session created below never receives this property;
			// it is used only for the defaultSender fallback.
			String defaultEmail = (String) props.remove(addrKey);
			if(defaultEmail != null && defaultEmail.length() != 0) {
				try {
					defaultSender = new Address[] {new InternetAddress(defaultEmail)};
					defaultFrom = new EmailAddress(defaultSender[0].toString());
				} catch(AddressException e) {
					Log.error("Invalid default sender address: " + defaultEmail, e);
				}
			} else {
				Log.warn("No default sender address: mail." + smtpKey + ".from is not set");
			}

            String smtp = "mail." + smtpKey + '.';
            String starttls = props.getProperty(smtp + "starttls.enable");
            String username = props.getProperty("mail.user");
            String password = props.getProperty("mail.password");

            // Both timeouts are forced into the 5000–300000 ms range, with anything else replaced
            // by 30000.
            clampTimeout(props, smtp + "connectiontimeout", "30000");
            clampTimeout(props, smtp + "timeout", "30000");
            
			boolean useAuth = false;
			
			// Authentication is turned on only with a non-empty mail.user and a starttls.enable
			// that is unset or true; for example starttls.enable=false with a user gives an
			// unauthenticated session with auth=false.
			if(BooleanUtil.getBoolean(starttls, true) && username != null && username.length() > 0) {
				useAuth = true;
				props.setProperty(smtp + "auth", "true");
				props.setProperty(smtp + "starttls.enable", "true");
			}

            if(useAuth) {
                // An encrypted password is decrypted for use; a plain one is used as given and
                // handed to SecureData.updateProperty with the properties file and key names.
                if(password != null && password.length() > 0) {
                    SecureData secureData = new SecureData(password);
                    if(secureData.isEncrypted()) {
                        password = secureData.getDecrypted("normenix");
                    } else {
                        secureData.updateProperty("mail.properties", "mail.password");
                    }
                }
                
                // The key is removed so it is not passed to the session; "ntlm" sets the
                // mechanisms only under the literal mail.smtp prefix and never overrides a value
                // already configured.
                String customAuthenticator = (String)props.remove("mail.authenticator");
                if(customAuthenticator != null && customAuthenticator.equalsIgnoreCase("ntlm")) {
                    if(!props.containsKey("mail.smtp.auth.mechanisms")) {
                        props.setProperty("mail.smtp.auth.mechanisms", "NTLM");
                    }
                }

                // The username and password are supplied through the authenticator rather than
                // through connect(), which openTransport calls with no arguments.
                session = Session.getInstance(props, new PasswordAuthenticator(username, password));
            } else {
            	props.setProperty(smtp + "auth", "false");
            	
                session = Session.getInstance(props);
            }
        
            // Either mail.pop.before.smtp or mail.store.connect enables the store connection; the
            // first takes precedence only in that both are read as booleans defaulting to false.
            connectStore = BooleanUtil.getBoolean(props.getProperty("mail.pop.before.smtp"), false);
            if(!connectStore) {
            	connectStore = BooleanUtil.getBoolean(props.getProperty("mail.store.connect"), false);
            }
        
            String smtpHost = smtp + "host";
            
            // Logs the resolved host key and its value, for example "Mail server
            // mail.smtp.host:<value>, charset UTF-8".
            StringBuffer buf = new StringBuffer("Mail server ").append(smtpHost).
                    append(':').append(props.getProperty(smtpHost));
            if(charset != null) {
            	buf.append(", charset ").append(charset);
            } else {
            	buf.append(", default charset");
            }

            Log.info(buf.toString());

        } catch(RuntimeException e) {
            // Recorded instead of thrown so class initialisation of Mailer still succeeds;
            // getMailer then returns an instance that fails on use.
            String message = "Mailer could not be initialized";
            initFailure = new MailException(message, e);
        }
	}
	
	/**
	 * A missing or non-numeric value leaves timeout at 0, which is out of range and so gets the
	 * default; for example "2000" becomes "30000" while "60000" is kept.
	 */
	private void clampTimeout(Properties props, String key, String defaultValue) {
        int timeout = 0;
        String propTimeout = props.getProperty(key);
		if(propTimeout != null) {
			try {
				timeout = Integer.parseInt(propTimeout);
			} catch(Exception e) {}
		}

		if(timeout < 5000 || timeout > 300000) {
			props.setProperty(key, defaultValue);
        }
	}
	
	public static Mailer getMailer() {
        return instance;
    }

	/**
	 * @return the default sender address
	 */
	public static EmailAddress getDefaultFromAddress() {
		// May be null when no valid default sender was configured.
		return defaultFrom;
	}
    
    /**
     * Matches the text anywhere in the chained messages from getAllMessages, not an exception
     * type.
     */
    public static boolean isConnectionRefused(MailException e) {
		String msg = e.getAllMessages();
		return (msg != null && msg.indexOf("Connection refused") != -1);
    }
    
    public boolean isDisabled() {
        return disabled;
    }
    
	public void send(String recipientEmail, String subject, String body, boolean isHtml) throws MailException {
		sendWithDataSource(recipientEmail, subject, body, (DataSource[])null, isHtml);
    }

    /**
     * A null fileToAttach sends without attachments; otherwise the path is wrapped as one
     * FileDataSource, read only when the message is sent.
     */
    public void sendWithFile(String recipientEmail, String subject, String body, String fileToAttach, boolean isHtml) throws MailException {
        DataSource[] dataSources = null;
        
        if(fileToAttach != null) {
			dataSources = new DataSource[] {new FileDataSource(fileToAttach)};
        }
        
		sendWithDataSource(recipientEmail, subject, body, dataSources, isHtml);
    }

	/**
	 * Sends to a single TO address with the default sender; an unparseable recipient is wrapped in
	 * a MailException instead of being skipped as in the collection variants.
	 */
	public void sendWithDataSource(String recipientEmail, String subject, String body, DataSource[] dataSources, boolean isHtml) throws MailException {
        try {
			Address[] tos = new Address[] { new InternetAddress(recipientEmail) };
			send(tos, subject, body, dataSources, isHtml);
        } catch(MailException e) {
        	throw e;
        } catch(AddressException e) {
        	throw new MailException("Invalid recipient address: " + recipientEmail, e);
        }
    }

    public void send(Collection recipients, String subject, String body, boolean isHtml) throws MailException {
    	send((String)null, recipients, subject, body, isHtml);
    }
    
	public void send(String sender, Collection recipients, String subject, String body, boolean isHtml) throws MailException {
		sendWithDataSource(sender, recipients, subject, body, (DataSource[])null, (Collection)null, (Collection)null, isHtml);
    }

    public void sendWithFile(Collection recipients, String subject, String body, String fileToAttach, boolean isHtml) throws MailException {
        sendWithFile((String)null, recipients, subject, body, fileToAttach, isHtml);
    }

    public void sendWithDataSource(Collection recipients, String subject, String body, DataSource[] dataSources, Collection ccs, Collection bccs, boolean isHtml) throws MailException {
        sendWithDataSource((String)null, recipients, subject, body, dataSources, ccs, bccs, isHtml);
    }

    public void sendWithFile(String sender, Collection recipients, String subject, String body, String fileToAttach, boolean isHtml) throws MailException {
        DataSource[] dataSources = null;
        
        if(fileToAttach!=null) {
			dataSources = new DataSource[] {new FileDataSource(fileToAttach)};
        }
        sendWithDataSource(sender, recipients, subject, body, dataSources, (Collection)null, (Collection)null, isHtml);
    }

	/**
	 * Invalid or blank entries in the three collections are dropped with a log line by
	 * toAddresses, so a list where nothing parses yields no mail and no error.
	 */
	public void sendWithDataSource(String sender, Collection recipients, String subject, String body, DataSource[] dataSources, Collection ccs, Collection bccs, boolean isHtml) throws MailException {
		Address[] tos = toAddresses(recipients);
		Address[] ccAddresses = toAddresses(ccs);
		Address[] bccAddresses = toAddresses(bccs);
    
		// at least one recipient
		if((tos == null || tos.length == 0) &&
		   (ccAddresses == null || ccAddresses.length == 0) &&
		   (bccAddresses == null || bccAddresses.length == 0)) {
			// Returning here skips opening a transport when there is nobody to send to.
			return;
		}

		if(sender == null) {
			send(tos, subject, body, dataSources, ccAddresses, bccAddresses, isHtml);
		} else {
			try {
				Address[] froms = new Address[] { new InternetAddress(sender)};
				send(froms, tos, subject, body, dataSources, ccAddresses, bccAddresses, isHtml);
			} catch(AddressException e) {
				// A bad sender does not fail the send; the message goes out with defaultSender
				// instead.
				Log.error("Invalid sender address " + sender + " (" + e.getMessage() + "), the default sender is used");

				send(tos, subject, body, dataSources, ccAddresses, bccAddresses, isHtml);
			}
        }
	}

    public void sendList(Collection multiRecipients, String subject, String body, boolean isHtml) throws MailException {
        sendList((String)null, multiRecipients, subject, body, isHtml);
    }
    
    public void sendList(String sender, Collection multiRecipients, String subject, String body, boolean isHtml) throws MailException {
        sendListWithDataSource(sender, multiRecipients, subject, body, (DataSource[])null, isHtml);
    }

    public void sendListWithFile(Collection multiRecipients, String subject, String body, String fileToAttach, boolean isHtml) throws MailException {
        sendListWithFile((String)null, multiRecipients, subject, body, fileToAttach, isHtml);
    }

    public void sendListWithDataSource(Collection multiRecipients, String subject, String body, DataSource[] dataSources, boolean isHtml) throws MailException {
        sendListWithDataSource((String)null, multiRecipients, subject, body, dataSources, isHtml);
    }
    
    public void sendListWithFile(String sender, Collection multiRecipients, String subject, String body, String fileToAttach, boolean isHtml) throws MailException {
        DataSource[] dataSources = null;
        
        if(fileToAttach!=null) {
            dataSources = new DataSource[] {new FileDataSource(fileToAttach)};
        }
        sendListWithDataSource(sender, multiRecipients, subject, body, dataSources, isHtml);
    }
    
    /**
     * Each element of multiRecipients must be a String array; each array becomes one separate
     * message, all sent over a single connection. A group with no valid address becomes null and
     * sendTo skips it.
     */
    public void sendListWithDataSource(String sender, Collection multiRecipients, String subject, String body, DataSource[] dataSources, boolean isHtml) throws MailException {
      Address[][] multiTos = new Address[multiRecipients.size()][];
      int i = 0;
      Iterator recipientsIt = multiRecipients.iterator();
      while (recipientsIt.hasNext()) {
          String[] recipients = (String[])recipientsIt.next();
          Address[] tos = toAddresses(recipients);
          multiTos[i++] = tos;
      }
      if(sender == null) {
          send(multiTos, subject, body, dataSources, isHtml);
      } else {
          try {
              Address[] froms = new Address[] { new InternetAddress(sender)};
              send(froms, multiTos, subject, body, dataSources, isHtml);
          } catch(AddressException e) {
			  Log.error("Invalid sender address " + sender + " (" + e.getMessage() + "), the default sender is used");
              send(multiTos, subject, body, dataSources, isHtml);
          }
      }
    }

    public void send(Address[] recipients, String subject, String body, boolean isHtml) throws MailException {
        send((Address[])null, recipients, subject, body, (DataSource[])null, isHtml);
    }
    
    public void send(Address[] replyTo, Address[] recipients, String subject, String body, boolean isHtml) throws MailException {
        send(replyTo, recipients, subject, body, (DataSource[])null, isHtml);
    }
    
    public void send(Address[] recipients, String subject, String body, DataSource[] dataSources, boolean isHtml) throws MailException {
    	send(recipients, subject, body, dataSources, (Address[])null, (Address[])null, isHtml);
    }
    
    public void send(Address[] recipients, String subject, String body, DataSource[] dataSources, Address[] ccs, Address[] bccs, boolean isHtml) throws MailException {
        send((Address[])null, recipients, subject, body, dataSources, ccs, bccs, isHtml);
    }
    
    public void send(Address[] replyTo, Address[] recipients, String subject, String body, DataSource[] dataSources, boolean isHtml) throws MailException {
    	send(replyTo, recipients, subject, body, dataSources, (Address[])null, (Address[])null, isHtml);
    }
    
    /**
     * The transport is opened before replyTo is resolved, so a configuration failure is raised
     * even when no recipients are given.
     */
    public void send(Address[] replyTo, Address[] recipients, String subject, String body, DataSource[] dataSources, Address[] ccs, Address[] bccs, boolean isHtml) throws MailException {
    	Transport transport = openTransport();
        
        // A null replyTo means the configured default sender, which is used as both From and
        // Reply-To in sendTo.
        if(replyTo == null) {
        	replyTo = defaultSender;
        }

        try {
        	sendTo(transport, recipients, replyTo, subject, body, dataSources, ccs, bccs, isHtml);
        } finally {
        	// Always closes the connection, even when sendTo throws; close errors are swallowed by
        	// closeTransport.
        	closeTransport(transport);
        }
    }
    
    public void send(Address[][] multiTos, String subject, String body, DataSource[] dataSources, boolean isHtml) throws MailException {
    	send((Address[])null, multiTos, subject, body, dataSources, isHtml);
    }

    /**
     * Messages are sent in order; a failure in one group stops the loop, and groups before it have
     * already been sent.
     */
    public void send(Address[] replyTo, Address[][] multiTos, String subject, String body, DataSource[] dataSources, boolean isHtml) throws MailException {
    	Transport transport = openTransport();

    	if(replyTo == null) {
        	replyTo = defaultSender;
        }

        try {
        	for(int i = 0; i < multiTos.length; i++) {
        		Address[] tos = multiTos[i];
        		sendTo(transport, tos, replyTo, subject, body, dataSources, (Address[])null, (Address[])null, isHtml);
        	}
        } finally {
        	closeTransport(transport);
        }
    }

    /**
     * Every call opens a new connected transport that the caller must close; the store step, when
     * enabled, runs first so its connection precedes the send.
     */
    private Transport openTransport() throws MailException {
        
        if(session == null || initFailure != null) {
            throw initFailure;
        }
        if(connectStore) {
            connectStore();
        }
        
    	Transport transport = null;
        try {
            // Get a Transport object to send e-mail
			transport = session.getTransport();
            
            // Connect only once here
            transport.connect();
        
		} catch(NoSuchProviderException e) {
			// Logs the code locations of the Transport and Session classes, which helps spot two
			// different JavaMail copies on the class path.
			Log.error("No transport provider; javax.mail.Transport from " + (transportLoaderClass != null ? transportLoaderClass : (transportLoaderClass = loadClass("javax.mail.Transport"))).getProtectionDomain().getCodeSource().getLocation() + System.getProperty("line.separator") + "javax.mail.Session from " + session.getClass().getProtectionDomain().getCodeSource().getLocation());
          throw new MailException("No transport provider", e);
        } catch(MessagingException e) {
        throw new MailException("Could not connect to the mail server", e);
        }

        return transport;
    }
    
    /**
     * The store is connected only to log in and is closed again in finally, whether or not the
     * connection succeeded.
     */
    private void connectStore() throws MailException {
        Store store = null;
        try {
            store = session.getStore();
            store.connect();
        } catch (NoSuchProviderException e) {
            Log.error("No store provider; javax.mail.Store from " + (storeLoaderClass != null ? storeLoaderClass : (storeLoaderClass = loadClass("javax.mail.Store"))).getProtectionDomain().getCodeSource().getLocation() + System.getProperty("line.separator") + "javax.mail.Session from " + session.getClass().getProtectionDomain().getCodeSource().getLocation());
            throw new MailException("No store provider", e);
        } catch (MessagingException e) {
            throw new MailException("Could not connect to the mail store", e);
        } finally {
            if(store != null) {
                try {
                    store.close();
                } catch (Throwable t) {}
            }
        }
    }
    
	/**
	 * Any error during close is ignored so that it cannot hide an exception already propagating
	 * from the send.
	 */
	private void closeTransport(Transport transport) {
		if(transport != null) {
			try {
				transport.close();
        } catch(Throwable t) {}
		}
	}
    
	/**
	 * Builds and sends one MimeMessage over an already connected transport; an empty TO, CC and
	 * BCC together means nothing is sent and no error is raised.
	 */
	private void sendTo(Transport transport, Address[] recipients, Address[] replyTo, String subject, String body, DataSource[] dataSources, Address[] ccs, Address[] bccs, boolean isHtml) throws MailException {

		if((recipients == null || recipients.length == 0) &&
		   (ccs == null || ccs.length == 0) &&
		   (bccs == null || bccs.length == 0)) {
			return;
			}

    try {
			MimeMessage message = new MimeMessage(session);
      	
      if(recipients!=null && recipients.length != 0) {
		message.addRecipients(Message.RecipientType.TO, recipients);
      }
      
	if(ccs != null && ccs.length != 0) {
		message.addRecipients(Message.RecipientType.CC, ccs);
			}
      
	if(bccs != null && bccs.length != 0) {
		message.addRecipients(Message.RecipientType.BCC, bccs);
		}

      // replyTo is actually sender
	message.addFrom(replyTo);
    // The same addresses serve as From and Reply-To.
    message.setReplyTo(replyTo);

    // With a charset the subject is encoded in it; without one, JavaMail picks the platform
    // default.
    if(charset == null) {
      message.setSubject(subject);
    } else {
      message.setSubject(subject, charset);
    }

    message.setSentDate(new Date());
      
            // The isHtml flag only sets these headers; the type given to setContent below comes
            // from isHtmlBody, which is detected from the body text.
            if(isHtml) {
            	message.setHeader("MIME-Version", "1.0");
        message.setHeader("Content-Type", "text/html");
        message.setHeader("Content-Disposition", "inline");
            }
      
    // Only a body that HtmlParser recognises as HTML goes through the wrapping loop; any other
    // body is sent unchanged.
    boolean isHtmlBody = (body != null && HtmlParser.isHtml(body));

		if(isHtmlBody) {
			// wrap the text around the marked sections of the body
        String lowerCase = body.toLowerCase();
        
        // count is the position where the next search starts; each pass handles one html section
        // and the text before it.
        int count = 0;
        int body_length = body.length();
        StringBuffer escapedBody = null;
        
        while (true) {
        	// objEnd is the index just past the next "</html>", so a missing end tag gives -1 + 7
        	// = 6.
        	int objBegin = lowerCase.indexOf("<html", count);
        	// 6 means the end mark was not found
        	int objEnd = lowerCase.indexOf("</html>", objBegin > count ? objBegin : count) + 7; 

				// Text before the section or after its end forces a rewrite; a body that is
				// exactly one html section from start to end is left as it is.
				if(objBegin > count || (objEnd != 6 && objEnd < body_length)) {
          	if(escapedBody == null) {
          		escapedBody = new StringBuffer();
          	}
          	// For example "Hi <html>x</html> bye": objBegin=3, objEnd=17, giving "<pre>Hi
          	// </pre><html>x</html><pre> bye</pre>".
          	if(objBegin > count) {
          	escapedBody.append("<pre>").append(body.substring(count, objBegin)).append("</pre>");
            if(objEnd == 6 || objEnd == body_length) {
                escapedBody.append(body.substring(objBegin));
            } else {
				escapedBody.append(body.substring(objBegin, objEnd));
              // Another html section follows, so the loop continues from objEnd; the trailing pre
              // block is added only after the last section.
              if(lowerCase.indexOf("<html", objEnd) != -1) {
              	count = objEnd;
              	continue;
              }
              escapedBody.append("<pre>").append(body.substring(objEnd)).append("</pre>");
            }
          } else {
          	// The section starts exactly at count, so there is no leading text to wrap; only the
          	// section is copied.
          	escapedBody.append(body.substring(count, objEnd));
            if(lowerCase.indexOf("<html", objEnd) != -1) {
            	count = objEnd;
            	continue;
            }
            escapedBody.append("<pre>").append(body.substring(objEnd)).append("</pre>");
            }
          }

          if(escapedBody!=null) {
          	body = escapedBody.toString();
          }
          break;
        }
      }
      
      // With attachments the body becomes the first part of a multipart, followed by one part per
      // data source in array order.
      if(dataSources !=null && dataSources.length > 0) {
        // create and fill the first message part
      	Multipart mp = new MimeMultipart();
        MimeBodyPart mbp1 = new MimeBodyPart();
        mbp1.setContent(body, contentType(isHtmlBody));

        mp.addBodyPart(mbp1);
          
        // attach the file to the message
        for(int i=0; i<dataSources.length; i++) {
          MimeBodyPart mbp = new MimeBodyPart();
				mbp.setDataHandler(new DataHandler(dataSources[i]));
          // The file name is MIME-encoded so non-ASCII names survive in the header.
          mbp.setFileName(encodeText(dataSources[i].getName(), charset));
				mp.addBodyPart(mbp);
          }

        // add the Multipart to the message
          message.setContent(mp);
      } else {
        message.setContent(body, contentType(isHtmlBody));
        }
      
      // Called before sending so the content type and other derived headers are written to the
      // message.
      message.saveChanges();

			// TO, CC and BCC are all passed to the transport, so BCC addresses receive the message
			// too.
			Address[] allRecipients = message.getAllRecipients();
			transport.sendMessage(message, allRecipients);
			if(Log.doDebug() && allRecipients != null) {
                StringBuffer buf = new StringBuffer("Mail sent to: ");
                for(int i = 0; i < allRecipients.length; i++) {
                    buf.append(allRecipients[i]).append(' ');
                }
                Log.debug(buf.toString());
            }

    } catch(MessagingException e) {
        throw new MailException("Could not send the mail", e);
    }
  }
  
  /**
   * For example, an HTML body with charset UTF-8 gives "text/html; charset=UTF-8"; with no charset
   * only the bare type is returned.
   */
  private String contentType(boolean isHtmlBody) {
  	StringBuffer sb = new StringBuffer();
    if(isHtmlBody) {
			sb.append("text/html");
    } else {
    	sb.append("text/plain");
    }
    if(charset != null) {
    	sb.append("; charset=").append(charset);
    }
    
    return sb.toString();
  }
    
  /**
   * If the charset is unsupported, the original text is returned unencoded instead of failing the
   * send.
   */
  private String encodeText(String s, String charset) {
  	if(s != null) {
    	try {
    		s = MimeUtility.encodeText(s, charset, null);
    	} catch(UnsupportedEncodingException ignore) {}
    }
    return s;
  }
  
  /**
   * Every element must be a String, as the collection is copied into a String array; null or empty
   * input gives null.
   */
  private Address[] toAddresses(Collection recipients) {
    Address[] tos = null;
      
    if(recipients != null && !recipients.isEmpty()) {
			String[] arrs = (String[]) recipients.toArray(new String[0]);
			tos = toAddresses(arrs);
    }
    return tos;
  }
  
  /**
   * Blank entries are skipped silently, rejected ones are logged, and the result is trimmed to the
   * accepted count; for example three entries with one blank and one rejected yield a one-element
   * array, and no accepted entry yields null.
   */
  private Address[] toAddresses(String[] arrs) {
    Address[] tos = null;
      
	  if(arrs != null && arrs.length != 0) {
    	tos = new Address[arrs.length];
      int count = 0;
      for(int i=0; i<arrs.length; i++) {
      	String email = arrs[i];
        if(email == null || email.trim().length() == 0) {
        	continue;
        }
        try {
        	tos[count] = new InternetAddress(email); 
        	count++;
        } catch(AddressException e) {
          Log.error("Invalid address " + email + ": " + e.getMessage());
        }
      }
			if(count == 0) {
				tos = null;
			} else {
            	Address[] newTos = new Address[count];
            	System.arraycopy(tos, 0, newTos, 0, count);
            	tos = newTos;
        }
    }
    return tos;
  }
  
  public static void usage(){
  	System.out.println("Usage: java com.normenix.mail.Mailer <recipient> [file to attach]");
		System.out.println("Sends a test mail through the SMTP server named in mail.properties.");
  }
  
  /**
   * Expects a recipient and an optional attachment path; a first argument without '@' only prints
   * the usage text.
   */
  public static void main(String[] args) throws Exception {
		if(args.length < 1) {
    	usage();
		} else {
				String to = args[0].trim();
			if(to.indexOf('@') == -1) {
			usage();
            } else {
            
                Log.getLog().setOut(System.out);
                Mailer mailer = 	getMailer();
                
                if(mailer.isDisabled()) {
                    System.out.println("Mail is disabled (mail.disabled=true).");
                    return;
                }

                String attachment = null;
				if(args.length >  1) {
                	attachment = args[1].trim();
                }
				String subject = 	"Normenix test mail";
		String body = 	"This is a test mail from Normenix.";
		// Turns on JavaMail protocol tracing for the test send so the server dialogue appears on
		// the console.
		if(mailer.session != null) {
			mailer.session.setDebug(true);
		}
                
		mailer.sendWithFile(to, subject, body, attachment, false);
			}
		}
    }
    
    /**
     * A missing class is rethrown as NoClassDefFoundError with the original exception as its
     * cause.
     */
    static Class loadClass(String className) {
    	try {
    		return Class.forName(className);
    	} catch(ClassNotFoundException e) {
    		throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * Each character is XORed with one of five fixed keys, chosen by its position modulo 5, and
     * the changed characters form the returned string.
     */
    private static String decode(String s) {
    	char[] chars = s.toCharArray();
    	int len = chars.length;
    	int i = 0;
    	do {
    		int key;
    		switch(i % 5) {
    		case 0: key = 89; break;
    		case 1: key = 60; break;
    		case 2: key = 68; break;
    		case 3: key = 72; break;
    		default: key = 119;
    		}
    		chars[i] ^= key;
    		i++;
    	} while(i < len);
    	return new String(chars);
    }
}
