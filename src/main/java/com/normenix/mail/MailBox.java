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

	public static final String CONNECT_ERROR = "";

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
			String sProtocol = properties.getProperty(decode(""), decode(""));
			properties.setProperty(decode(""), sProtocol);

			// prefix of the protocol specific properties
			String protocolKey = new StringBuffer(decode("")).append(sProtocol).append('.').toString();

			// required protocol specific property
			String sKey = new StringBuffer().append(protocolKey).append(decode("")).toString();
			if (properties.getProperty(sKey) == null) {
				throw new RuntimeException(new StringBuffer(decode("")).append(sKey).toString());
			}

			// authentication required
			String sAuth = properties.getProperty(new StringBuffer().append(protocolKey).append(decode("")).toString());

			// read credentials
			String userName = properties.getProperty(decode(""));
			String password = properties.getProperty(decode(""));

			deleteAfterRead = BooleanUtil.getBoolean(properties.getProperty(decode("")), true);
			// out-of-range timeout values are replaced by defaults
			ensureTimeout(new StringBuffer().append(protocolKey).append(decode("")).toString(), decode(""));
			ensureTimeout(new StringBuffer().append(protocolKey).append(decode("")).toString(), decode(""));

			if (BooleanUtil.getBoolean(sAuth, true)) {
				if ((userName != null) && (userName.length() > 0)) {
					properties.setProperty(new StringBuffer().append(protocolKey).append(decode("")).toString(), decode(""));
					String mailVar = (String)properties.remove(decode(""));
					// ensure value
					if ((mailVar != null) && mailVar.equalsIgnoreCase(decode(""))) {
						if (!properties.containsKey(decode(""))) {
							properties.setProperty(decode(""), decode(""));
						}
					}
					// set user name and password
					session = Session.getInstance(properties, new PasswordAuthenticator(userName, password));
				}
				else {
					session = Session.getDefaultInstance(properties);
				}
			}
			else {
				session = Session.getDefaultInstance(properties);
			}
		}
		catch(RuntimeException e) {
			initError = new MailException(decode(""), e);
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
		String sProtocol = properties.getProperty(decode(""));
		String sHost = properties.getProperty(new StringBuffer(decode("")).append(sProtocol).append(decode("")).toString());
		String sUser = properties.getProperty(decode(""));

		return new StringBuffer(sUser).append(decode("")).append(sHost).toString();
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
			Log.error(new StringBuffer(decode("")).append(System.getProperty(decode("")))
					.append(decode(""))
					.append((locatedClass == null ? (locatedClass = findClass(decode(""))) : locatedClass)
							.getProtectionDomain().getCodeSource().getLocation())
					.append(System.getProperty(decode("")))
					.append(decode(""))
					.append(session.getClass().getProtectionDomain().getCodeSource().getLocation())
					.toString());
			throw new MailException(new StringBuffer(decode(""))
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
			inbox = store.getFolder(decode(""));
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
			String message = new StringBuffer((store == null) ? decode("") : decode("")).append(describeServer())
					.append(decode(""))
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

			if (decode("").equals(text) || decode("").equals(text)) {
				buffer.append(text).append(':').append(' ').append(header.getValue()).append('\r').append('\n');
			}
		}

		buffer.append(decode(""))
			.append('\r').append('\n').append('\r').append('\n');
		buffer.append(decode(""));

		return buffer.toString().getBytes();
	}

	/** used for testing connection */
	public void test() throws MailException {
		Store store = null;

		try {
			store = connectStore();
		}
		catch(Throwable e) {
			throw new MailException(new StringBuffer(decode(""))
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
		p.setProperty(decode(""), decode(""));
		p.setProperty(decode(""), decode(""));
		p.setProperty(decode(""), decode(""));
		p.setProperty(decode(""), decode(""));
		p.setProperty(decode(""), decode(""));
		p.setProperty(decode(""), decode(""));
		p.setProperty(decode(""), decode(""));

		File test = (args.length > 0) ? new File(args[0].trim()) : null;

		if ((test == null) || !test.isFile()) {
			if (test != null) {
				System.out.println(decode("")+test);
			}
			else {
				System.out.println(decode(""));
			}
		}
		else {
			p.load(new FileInputStream(test));
		}

		long startTime = System.currentTimeMillis();
		new MailBox(p).read();
		System.out.println(new StringBuffer(decode("")).append(System.currentTimeMillis() - startTime).toString());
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
