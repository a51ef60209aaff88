/*
 * Tests MailBox against GreenMail servers for POP3 and IMAP that the JUnit rule starts on free
 * local ports. props creates the user bob, delivers one mail to him and builds the Properties that
 * MailBox connects with. read returns each message as raw bytes and, with default settings,
 * removes what it read. Further checks cover the failure message when nothing listens and main
 * reading its settings from a properties file.
 */
package com.normenix.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;

public class MailBoxTest {

	/**
	 * Binding port 0 lets the system choose a free port; the socket is closed at once so GreenMail
	 * can bind it.
	 */
	private static int freePort() {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * JUnit builds a new test instance for each test, so every test gets its own pair of ports.
	 */
	private final ServerSetup pop3 = new ServerSetup(freePort(), "127.0.0.1", "pop3");
	private final ServerSetup imap = new ServerSetup(freePort(), "127.0.0.1", "imap");

	@Rule
	public final GreenMailRule greenMail = new GreenMailRule(new ServerSetup[] {pop3, imap});

	private Properties props(ServerSetup server) {
		// Delivers straight into bob's mailbox on the server, so no SMTP step is needed.
		GreenMailUser bob = greenMail.setUser("bob@localhost", "bob", "secret");
		bob.deliver(GreenMailUtil.createTextEmail("bob@localhost", "ann@example.com", "Printer broken",
				"It jams.", server));
		Properties p = new Properties();
		p.setProperty("mail.store.protocol", server.getProtocol());
		// Keys are built from the protocol name, such as mail.pop3.host or mail.imap.port, as
		// JavaMail looks them up.
		p.setProperty("mail." + server.getProtocol() + ".host", "127.0.0.1");
		p.setProperty("mail." + server.getProtocol() + ".port", String.valueOf(server.getPort()));
		p.setProperty("mail.user", "bob");
		p.setProperty("mail.password", "secret");
		return p;
	}

	private void readsAndDeletes(ServerSetup server) throws Exception {
		MailBox box = new MailBox(props(server));
		byte[][] mails = box.read();
		assertEquals(1, mails.length);
		// The test mail is plain ASCII, so US-ASCII decoding keeps its headers and body readable.
		String raw = new String(mails[0], "US-ASCII");
		assertTrue(raw.contains("Subject: Printer broken"));
		assertTrue(raw.contains("It jams."));
		// mail.delete defaults to true: the mails read are gone
		assertEquals(0, box.read().length);
	}

	@Test
	public void readsFromPop3() throws Exception {
		readsAndDeletes(pop3);
		// The free port's socket was closed again, so the connection is refused.
		Properties p = new Properties(); // no user, and nothing listens
		p.setProperty("mail.store.protocol", "pop3");
		p.setProperty("mail.pop3.host", "127.0.0.1");
		p.setProperty("mail.pop3.port", String.valueOf(freePort()));
		try {
			new MailBox(p).read();
			org.junit.Assert.fail();
		} catch (MailException expected) {
			// The connection failure comes back as MailException whose message starts with "Could
			// not connect to".
			assertTrue(expected.getMessage(), expected.getMessage().startsWith("Could not connect to"));
		}
	}

	@Test
	public void readsFromImap() throws Exception {
		readsAndDeletes(imap);
	}

	@Test
	public void mainReadsTheMailboxOfAPropertiesFile() throws Exception {
		File file = File.createTempFile("mailbox", ".properties");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// main reads its settings from a file path, so the same properties are stored to a
			// temp file.
			props(imap).store(out, null);
		}
		PrintStream old = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			MailBox.main(new String[] {file.getPath()});
		} finally {
			System.setOut(old);
		}
		assertTrue(printed.toString().contains("Printer broken"));
		assertTrue(printed.toString().contains("Read in ms: "));
		// main leaves the mails in place (mail.delete=false)
		assertEquals(1, greenMail.getReceivedMessages().length);
	}
}
