package com.normenix.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;

/** GreenMail listens where mail.properties sends the mails: smtp on localhost:3025. */
public class MailerTest {

	@Rule
	public final GreenMailRule greenMail = new GreenMailRule(new ServerSetup(3025, "127.0.0.1", "smtp"));

	@Test
	public void sendsThroughTheServerOfTheSettings() throws Exception {
		// The last argument is false, which sends plain text; true in the next test gives
		// text/html.
		Mailer.getMailer().send("bob@localhost", "Issue 7 changed", "The state is closed.", false);

		MimeMessage[] got = greenMail.getReceivedMessages();
		assertEquals(1, got.length);
		assertEquals("bob@localhost", got[0].getRecipients(Message.RecipientType.TO)[0].toString());
		assertEquals("normenix@localhost", got[0].getFrom()[0].toString());
		assertEquals("Issue 7 changed", got[0].getSubject());
		// trim drops the line breaks the body may end with once it has passed through the server.
		assertEquals("The state is closed.", GreenMailUtil.getBody(got[0]).trim());
	}

	@Test
	public void textAroundAnHtmlBodyIsWrapped() throws Exception {
		Mailer.getMailer().send("bob@localhost", "html", "Hi <html><body>x</body></html> bye", true);

		MimeMessage got = greenMail.getReceivedMessages()[0];
		assertTrue(got.getContentType().startsWith("text/html"));
		// Text outside the html element is put into pre blocks: "Hi " before it and " bye" after
		// it, each in its own pre.
		assertEquals("<pre>Hi </pre><html><body>x</body></html><pre> bye</pre>", GreenMailUtil.getBody(got).trim());
	}

	@Test
	public void mainSendsATestMail() throws Exception {
		// The single argument is the recipient of a fixed test mail whose subject is checked
		// below.
		Mailer.main(new String[] {"carol@localhost"});

		MimeMessage[] got = greenMail.getReceivedMessages();
		assertEquals(1, got.length);
		assertEquals("carol@localhost", got[0].getAllRecipients()[0].toString());
		assertEquals("Normenix test mail", got[0].getSubject());
	}

	@Test
	public void aFileGoesToEachAddressOfTheList() throws Exception {
		java.io.File log = java.io.File.createTempFile("log", ".txt");
		java.nio.file.Files.write(log.toPath(), "line 1".getBytes("US-ASCII"));
		// The first argument is the sender and the list gives the recipients; the received copy
		// carries both addresses and the text of the file.
		Mailer.getMailer().sendWithFile("alice@localhost", java.util.Arrays.asList("bob@localhost", "carol@localhost"),
				"Log", "See the file.", log.getPath(), false);

		MimeMessage got = greenMail.getReceivedMessages()[0];
		assertEquals("alice@localhost", got.getFrom()[0].toString());
		assertEquals(2, got.getAllRecipients().length);
		assertTrue(GreenMailUtil.getBody(got).contains("line 1"));
	}
}
