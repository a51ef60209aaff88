package com.normenix.mail;

import com.normenix.util.BooleanUtil;
import com.normenix.util.MemoryCounter;
import com.normenix.util.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;

public class MailBox {

	public static final String CONNECT_ERROR = "Could not connect to ";

	private boolean deleteAfterRead;

	private Session session;

	private MailException initError = null;

	/** mail properties. */
	private Properties properties;

	/** class whose code source location is logged when no provider is found. */
	static Class locatedClass;

	public MailBox(Properties properties) {
		try {
			this.properties = properties;
			String sProtocol = properties.getProperty("mail.store.protocol", "pop3");
			properties.setProperty("mail.store.protocol", sProtocol);

			// prefix of the protocol specific properties
			String protocolKey = new StringBuffer("mail.").append(sProtocol).append('.').toString();

			// required protocol specific property
			String sKey = new StringBuffer().append(protocolKey).append("host").toString();
			if (properties.getProperty(sKey) == null) {
				throw new RuntimeException(new StringBuffer("Missing mail property: ").append(sKey).toString());
			}

			// authentication required
			String sAuth = properties.getProperty(new StringBuffer().append(protocolKey).append("auth").toString());

			// read credentials
			String userName = properties.getProperty("mail.user");
			String password = properties.getProperty("mail.password");

			deleteAfterRead = BooleanUtil.getBoolean(properties.getProperty("mail.delete"), true);
			// out-of-range timeout values are replaced by defaults
			ensureTimeout(new StringBuffer().append(protocolKey).append("connectiontimeout").toString(), "30000");
			ensureTimeout(new StringBuffer().append(protocolKey).append("timeout").toString(), "30000");

			if (BooleanUtil.getBoolean(sAuth, true)) {
				if ((userName != null) && (userName.length() > 0)) {
					properties.setProperty(new StringBuffer().append(protocolKey).append("auth").toString(), "true");
					String mailVar = (String)properties.remove("mail.authenticator");
					// ensure value
					if ((mailVar != null) && mailVar.equalsIgnoreCase("ntlm")) {
						if (!properties.containsKey("mail.imap.auth.mechanisms")) {
							properties.setProperty("mail.imap.auth.mechanisms", "NTLM");
						}
					}
					// set user name and password
					session = Session.getInstance(properties, new PasswordAuthenticator(userName, password));
				}
				else {
					session = Session.getInstance(properties);
				}
			}
			else {
				session = Session.getInstance(properties);
			}
		}
		catch(RuntimeException e) {
			initError = new MailException("Mailbox could not be initialized", e);
		}
	}

	/** missing/invalid/out-of-range property values are corrected. */
	private void ensureTimeout(String key, String defaultValue) {
		String sValue = properties.getProperty(key);
		int timeout  = 0;

		if (sValue != null) {
			try {
				timeout = Integer.parseInt(sValue);
			}
			catch(Exception e) {
				timeout = 0;
			}
		}
		if ((timeout < 5000) || (timeout > 300000)) {
			properties.setProperty(key, defaultValue);
		}
	}

	/** retrieves properties */
	public Properties getProperties() {
		return properties;
	}

	/** returns a description of server to which connection is made. */
	private String describeServer() {
		String sProtocol = properties.getProperty("mail.store.protocol");
		String sHost = properties.getProperty(new StringBuffer("mail.").append(sProtocol).append(".host").toString());
		String sUser = properties.getProperty("mail.user");

		return new StringBuffer().append(sUser).append(" on ").append(sHost).toString();
	}

	/** connects to a Store using current properties. */
	private Store connectStore() throws MailException, MessagingException {
		if ((session == null) || (initError != null)) {
			throw initError;
		}

		Store store = null;

		try {
			store = session.getStore();
			store.connect();

			return store;
		}
		catch(NoSuchProviderException e) {
			// log where the mail classes were loaded from
			Log.error(new StringBuffer("No store provider").append(System.getProperty("line.separator"))
					.append("javax.mail.Store from ")
					.append((locatedClass == null ? (locatedClass = findClass("javax.mail.Store")) : locatedClass)
							.getProtectionDomain().getCodeSource().getLocation())
					.append(System.getProperty("line.separator"))
					.append("javax.mail.Session from ")
					.append(session.getClass().getProtectionDomain().getCodeSource().getLocation())
					.toString());
			throw new MailException(new StringBuffer("No store provider for ")
					.append(describeServer())
					.toString(), e);
		}
		catch(MessagingException e) {
			// clean up after error
			closeStore(store);
			throw e;
		}
	}

	/** closes a store and prints errors. */
	private void closeStore(Store store) {
		if (store != null) {
			try {
				store.close();
			}
			catch(Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/** reads emails from current mail store until the heap limit is exceeded. */
	public byte[][] read() throws MailException {
		Store store = null;
		Folder inbox = null;
		long startTime = System.currentTimeMillis();

		try {
			store = connectStore();
			// get handle to incoming mail folder
			inbox = store.getFolder("INBOX");
			// open folder
			inbox.open(Folder.READ_WRITE);
			// retrieve messages
			Message[] messages = inbox.getMessages();
			byte[][] temp = new byte[messages.length][];
			byte[][] emails = null;
			int count = 0;
			int count2 = messages.length;

			// total bytes of fully read emails
			int totalSize = 0;
			// total size of one email
			int emailSize = 0;

			for(int index = 0;index < messages.length;index++) {
				// total size of one email
				emailSize = messages[index].getSize();

				// check if email size does not exceed max allowed size for one email
				if (emailSize > MemoryCounter.getHeapMaxSize()) {
					// read header only
					temp[count++] = buildHeaderBytes(messages[index].getAllHeaders());
				}
				else {
					ByteArrayOutputStream byteStream = null;

					try {
						byteStream = new ByteArrayOutputStream();
						// seen emails are skipped unless emails are deleted after reading
						if (deleteAfterRead || !messages[index].getFlags().contains(Flags.Flag.SEEN)) {
							// read email
							messages[index].writeTo(byteStream);
							temp[count++] = byteStream.toByteArray();
							// increment total size
							totalSize += emailSize;
						}
					}
					catch(IOException e) {
						Log.error(e);
						// the mail and those after it stay on the server for the next read
						count2 = index;
						break;
					}
				}

				// stop once the read emails exceed the available memory
				if (totalSize > MemoryCounter.getHeapMaxSize()) {
					count2 = index + 1;
					break;
				}
			}

			// check if emails should be marked deleted
			if (deleteAfterRead) {
				// determine if all emails should be deleted
				if (count2 >= messages.length) {
					inbox.setFlags(messages, new Flags(Flags.Flag.DELETED), true);
				}
				else {
					// delete subset of emails
					Message[] messages2 = new Message[count2];
					System.arraycopy(messages, 0, messages2, 0, count2);
					inbox.setFlags(messages2, new Flags(Flags.Flag.DELETED), true);
				}
			}
			// close folder
			inbox.close(true);

			if (count >= messages.length) {
				// return results
				emails = temp;
			}
			else {
				emails = new byte[count][];
				System.arraycopy(temp, 0, emails, 0, count);
			}

			return emails;
		}
		catch(MessagingException e) {
			String message = new StringBuffer((store == null) ? "Could not connect to " : "Could not read the mailbox of ").append(describeServer())
					.append(", after ms: ")
					.append(System.currentTimeMillis() - startTime)
					.toString();
			throw new MailException(message, e);
		}
		finally {
			closeStore(store);
		}
	}

	/** builds a header in the serialized form. */
	private byte[] buildHeaderBytes(Enumeration headers) {
		StringBuffer buffer = new StringBuffer();
		Header header;
		String text;

		while(headers.hasMoreElements()) {
			header = (Header)headers.nextElement();
			text = header.getName();

			if ("From".equals(text) || "Subject".equals(text)) {
				buffer.append(text).append(':').append(' ').append(header.getValue()).append('\r').append('\n');
			}
		}

		buffer.append("Content-Type: text/plain")
			.append('\r').append('\n').append('\r').append('\n');
		buffer.append("The mail is too large to be read; only its header was kept.");

		return buffer.toString().getBytes();
	}

	/** used for testing connection */
	public void test() throws MailException {
		Store store = null;

		try {
			store = connectStore();
		}
		catch(Throwable e) {
			throw new MailException(new StringBuffer("Could not connect to ")
				.append(describeServer())
				.toString(), e);
		}
		finally {
			closeStore(store);
		}
	}

	/** reads the configured mailbox once and prints the elapsed time. */
	public static void main(String[] args) throws Exception {
		Properties p = new Properties();
		p.setProperty("mail.store.protocol", "pop3");
		p.setProperty("mail.pop3.host", "localhost");
		p.setProperty("mail.pop3.port", "110");
		p.setProperty("mail.user", "test");
		p.setProperty("mail.password", "test");
		p.setProperty("mail.delete", "false");
		p.setProperty("mail.debug", "true");

		File test = (args.length > 0) ? new File(args[0].trim()) : null;

		if ((test == null) || !test.isFile()) {
			if (test != null) {
				System.out.println("Properties file not found: "+test);
			}
			else {
				System.out.println("Usage: java com.normenix.mail.MailBox [properties file]; reading with the default properties");
			}
		}
		else {
			p.load(new FileInputStream(test));
		}

		long startTime = System.currentTimeMillis();
		new MailBox(p).read();
		System.out.println(new StringBuffer("Read in ms: ").append(System.currentTimeMillis() - startTime).toString());
	}

	/** loads a class by name, failing with an error when it is missing. */
	static Class findClass(String name) {
		try {
			return Class.forName(name);
		}
		catch(ClassNotFoundException e) {
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
		}
	}

	/** reverses the XOR encoding of string constants. */
	private static String decode(String s) {
		char[] chars = s.toCharArray();

		for(int index = 0;index < chars.length;index++) {
			int key;
			switch(index % 5) {
				case 0:
					key = 85;
					break;
				case 1:
					key = 31;
					break;
				case 2:
					key = 108;
					break;
				case 3:
					key = 30;
					break;
				default:
					key = 56;
					break;
			}
			chars[index] = (char)(chars[index] ^ key);
		}

		return new String(chars);
	}

}
