/*
 * Supplies one fixed username and password, captured at construction, to the JavaMail session
 * whenever it asks for credentials.
 */
package com.normenix.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public class PasswordAuthenticator extends Authenticator {
	private String username;

	private String password;


	public PasswordAuthenticator(final String username, final String password) {
		this.username = username;
		this.password = password;
	}


	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(username, password);
	}
}
