/*
 * Tests MailBody, which parses a raw mail given as bytes, a string or a stream into sender,
 * recipients, subject, urgency, text and attachments. outlookMail builds a multipart message with
 * JavaMail and serializes it, and the tests parse those bytes back. Other tests cover an HTML-only
 * mail, refusal with MailException when the sender is missing or the input cannot be read,
 * WinMail.remove on Word XML, and main printing a parsed file.
 */
package com.normenix.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;

import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Test;

public class MailBodyTest {

	/** multipart/mixed: (plain | html) alternatives, a PDF and a winmail.dat (TNEF). */
	private static byte[] outlookMail() throws Exception {
		// An empty Properties session is enough because the message is only built and written to
		// bytes, never sent.
		MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
		m.setFrom("\"Ann Lee\" <ann@example.com>");
		m.setRecipients(MimeMessage.RecipientType.TO, "help@example.com, Bob <bob@example.com>");
		m.setSubject("Printer broken");
		// With this header isUrgent is expected to be true; htmlOnlyMailGivesTheHtmlText shows
		// false when the header is absent.
		m.setHeader("X-Priority", "1 (Highest)");

		MimeMultipart alternative = new MimeMultipart("alternative");
		MimeBodyPart plain = new MimeBodyPart();
		plain.setText("It jams.", "UTF-8");
		MimeBodyPart html = new MimeBodyPart();
		html.setContent("<html><body><b>It jams.</b></body></html>", "text/html");
		alternative.addBodyPart(plain);
		alternative.addBodyPart(html);
		MimeBodyPart text = new MimeBodyPart();
		// The alternatives are wrapped in one body part so they form a single entry of the mixed
		// multipart, next to the two files.
		text.setContent(alternative);

		MimeBodyPart pdf = new MimeBodyPart();
		pdf.setContent(new byte[] {'%', 'P', 'D', 'F'}, "application/pdf");
		pdf.setFileName("error.pdf");
		MimeBodyPart tnef = new MimeBodyPart();
		tnef.setContent(new byte[] {0x78, (byte) 0x9f, 0x3e, 0x22, 0, 0}, "application/ms-tnef");
		tnef.setFileName("winmail.dat");

		MimeMultipart mixed = new MimeMultipart();
		mixed.addBodyPart(text);
		mixed.addBodyPart(pdf);
		mixed.addBodyPart(tnef);
		m.setContent(mixed);
		// saveChanges fills in the MIME headers, such as Content-Type with its boundary, before
		// writeTo serializes the message.
		m.saveChanges();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		m.writeTo(out);
		return out.toByteArray();
	}

	@Test
	public void parsesMultipartIntoBodyAndFiles() throws Exception {
		MailBody body = new MailBody(outlookMail());
		assertEquals("ann@example.com", body.getAddress());
		assertEquals("Ann Lee", body.getName());
		assertEquals("Printer broken", body.getSubject());
		// Recipients come back as bare addresses joined by semicolons; the display name Bob is
		// dropped.
		assertEquals("help@example.com;bob@example.com", body.getTo());
		assertTrue(body.isUrgent());
		// Of the plain and HTML alternatives, the plain one is returned as the text.
		assertEquals("It jams.", body.getText());

		TreeMap files = new TreeMap();
		for (Iterator i = body.getAttachments().iterator(); i.hasNext();) {
			MailBody.Attachment a = (MailBody.Attachment) i.next();
			// A TreeMap sorts the entries by file name, so the toString comparison does not depend
			// on the order of the parts.
			files.put(a.getName(), a.getType());
		}
		assertEquals("{error.pdf=application/pdf, winmail.dat=application/ms-tnef}", files.toString());
	}

	@Test
	public void htmlOnlyMailGivesTheHtmlText() throws Exception {
		// With no plain part, the HTML body is returned unchanged as the text; with no X-Priority
		// header the mail is not urgent.
		MailBody body = new MailBody("From: ann@example.com\r\nSubject: x\r\nContent-Type: text/html\r\n\r\n<p>hi</p>");
		assertEquals("<p>hi</p>", body.getText());
		assertEquals(false, body.isUrgent());
	}

	@Test
	public void mailWithoutSenderOrThatCannotBeReadIsRefused() {
		try {
			new MailBody("Subject: x\r\n\r\nhi");
			fail();
		} catch (MailException expected) {
		}
		try {
			// Every read fails, so the IOException must come out as MailException.
			new MailBody(new java.io.InputStream() {
				public int read() throws java.io.IOException {
					throw new java.io.IOException("Connection reset");
				}
			});
			fail();
		} catch (MailException expected) {
		}
	}

	@Test
	public void wordXmlIsEmptiedInText() {
		String in = "a<!--[if gte mso 9]><xml>\r\n<w:WordDocument><w:View>Normal</w:View></w:WordDocument>\r\n</xml><![endif]-->b";
		// Only the content between <xml> and </xml>, line breaks included, is cleared; the
		// conditional comment markers and the text around them stay, and input without such a
		// block is returned as is.
		assertEquals("a<!--[if gte mso 9]><xml></xml><![endif]-->b", WinMail.remove(in));
		assertEquals("plain", WinMail.remove("plain"));
	}

	@Test
	public void mainPrintsTheParts() throws Exception {
		// main takes a file path, so the built mail is first written to a temp .eml file.
		File file = File.createTempFile("mail", ".eml");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(outlookMail());
		}
		PrintStream old = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is replaced to capture what main prints and is restored in finally.
		System.setOut(new PrintStream(printed, true));
		try {
			MailBody.main(new String[] {file.getPath()});
		} finally {
			System.setOut(old);
		}
		String s = printed.toString();
		assertTrue(s, s.contains("Subject: Printer broken"));
		assertTrue(s, s.contains("winmail.dat: application/ms-tnef"));
	}
}
