/*
 * Checks how EmailAddress splits a quoted name and address into its parts, how it compares
 * addresses, and how it recognises its alias.
 */
package com.normenix.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EmailAddressTest {

	@Test
	public void parsesNameAndAddress() {
		EmailAddress a = new EmailAddress("\"John Smith\" <john@mail.example.com>");
		assertEquals("john@mail.example.com", a.getAddress());
		assertEquals("john", a.getUser());
		assertEquals("mail.example.com", a.getDomain());
		assertEquals("John Smith", a.getName());

		// a one-word name is replaced by the address
		assertEquals("bob@example.com", new EmailAddress("Bob <bob@example.com>").getName());
		// An empty user part before the @ comes back as "unknown".
		assertEquals("unknown", new EmailAddress("<@example.com>").getUser());
	}

	@Test
	public void equalsAcrossSubdomainsOnly() {
		EmailAddress a = new EmailAddress("john@mail.example.com");
		// Addresses match despite differences in case and a subdomain on one side. A different
		// top-level domain or a different user does not match. The string argument is parsed, name
		// included.
		assertTrue(a.equals("John <JOHN@example.com>"));
		assertFalse(a.equals("john@example.org"));
		assertFalse(a.equals("jane@mail.example.com"));
	}

	@Test
	public void aliasStandsForNoOne() {
		assertTrue(EmailAddress.isAlias(EmailAddress.getAlias()));
		assertTrue(new EmailAddress(EmailAddress.getAlias()).isAlias());
		assertFalse(new EmailAddress("john@example.com").isAlias());
	}
}
