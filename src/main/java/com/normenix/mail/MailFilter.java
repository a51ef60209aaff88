package com.normenix.mail;

import com.normenix.util.FileUtil;
import com.normenix.util.Reloadable;
import com.normenix.util.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class MailFilter extends Reloadable {

	private static final String commentKey = "//";

	private String[][] receivedRules;

	private String[][] fromRules;

	private String[][] subjectRules;

	private String[][] bodyRules;

	private String[] hostRules;

	private long maxMessageSize;
	/** mail filter. */
	private static final MailFilter instance = new MailFilter();

	private MailFilter() {
		init();
	}

	/** loads rules. */
	protected void init() {
		// read allow/don't-allow for RECEIVED headers
		receivedRules = loadRules("mailfilter/received.txt");
		// read allow/don't-allow for FROM headers
		fromRules = loadRules("mailfilter/from.txt");
		// read allow/don't-allow for SUBJECT headers
		subjectRules = loadRules("mailfilter/subject.txt");
		// read allow/don't-allow for BODY of email
		bodyRules = loadRules("mailfilter/body.txt");

		// read allowed hosts for emails
		String[][] temp = loadRules("mailfilter/hosts.txt");
		if (temp != null) {
			hostRules = temp[1];
			temp = null;
		}

		// read allowed message size
		temp = loadRules("mailfilter/size.txt");
		if ((temp != null) && (temp[1] != null) && (temp[1].length != 0)) {
			try {
				maxMessageSize = Long.parseLong(temp[1][0]);
			}
			catch(Exception parseError) {
				// do nothing
			}
			temp = null;
		}
	}

	/** retrieves current email filter. */
	public static final MailFilter getFilter() {
		// check for reset
		if (instance.isExpired()) {
			synchronized(instance) {
				// ensure requirement
				if (instance.isExpired()) {
					// reload
					instance.reload();
				}
			}
		}

		return instance;
	}

	/** resets current filter configuration. */
	public static void invalidate() {
		instance.setExpired();
	}

	public boolean isHostAllowed(String[] receivedHosts) {
		if ((hostRules == null) || (hostRules.length == 0)) {
			return true;
		}

		// check to see if hosts are allowed
		if ((receivedHosts == null) || (receivedHosts.length == 0)) {
			return false;
		}

		String host;

		for(int e = 0;e < receivedHosts.length;e++) {
			host = receivedHosts[e];

			for(int index = 0;index < hostRules.length;index++) {
				if (host.indexOf(hostRules[index]) != -1) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * determines whether the FROM matches the authorization.
	 *
	 * @param from - FROM value.
	 * @param allow - true if allow, false otherwise.
	 * @return false if FROM contains a rule, true otherwise.
	 *         !allow=disallow.
	 */
	public boolean checkFrom(String from, boolean allow) {
		return matchesRule(fromRules, from, allow);
	}

	/**
	 * determines whether the SUBJECT matches the authorization.
	 *
	 * @param subject - subject value.
	 * @param allow - true if allow, false otherwise.
	 * @return false if SUBJECT contains a rule, true otherwise.
	 *         !allow=disallow.
	 */
	public boolean checkSubject(String subject, boolean allow) {
		return matchesRule(subjectRules, subject, allow);
	}

	/**
	 * determines whether the RECEIVED headers match the authorization.
	 *
	 * @param receivedValues - values for RECEIVED headers.
	 * @param allow - true if allow, false otherwise.
	 * @return false if no values are given or a value contains a rule, true otherwise.
	 *         !allow=disallow.
	 */
	public boolean checkReceived(String[] receivedValues, boolean allow) {
		if ((receivedValues == null) || (receivedValues.length == 0)) {
			return false;
		}

		// check each received value
		boolean result = true;

		for(int index = 0;index < receivedValues.length;index++) {
			// check for rule match
			result = matchesRule(receivedRules, receivedValues[index], allow);
			// check for no match
			if (!result) {
				break;
			}
		}

		return result;
	}

	/**
	 * determines whether the BODY matches the authorization.
	 *
	 * @param body - body of an email.
	 * @param allow - true if allow, false otherwise.
	 * @return false if body of an email contains a rule, true otherwise.
	 *         !allow=disallow.
	 */
	public boolean checkBody(String body, boolean allow) {
		return matchesRule(bodyRules, body, allow);
	}

	/**
	 * determines whether the specified size is allowed.
	 *
	 * @param messageBytes - bytes of a mail message.
	 * @return true if message size is allowed, false otherwise.
	 */
	public boolean checkMessageSize(byte[] messageBytes) {
		if (maxMessageSize <= 0) {
			return true;
		}
		else if ((messageBytes == null) || (messageBytes.length <= maxMessageSize)) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * determines whether a value matches the authorization.
	 *
	 * @param rules - rules to use.
	 * @param values - value which is checked against the rules.
	 * @param allow - true if allow, false otherwise.
	 * @return false if the value contains one of the rules, true otherwise.
	 *         !allow=disallow.
	 */
	private boolean matchesRule(String[][] rules, String values, boolean allow) {
		// check for rules
		if ((rules == null) || (values == null)) {
			return true;
		}

		int type = (allow) ? 0 : 1;

		for(int index = 0;index < rules[type].length;index++) {
			// check for rule match
			if (values.indexOf(rules[type][index]) != -1) {
				return false;
			}
		}

		return true;
	}

	/**
	 * loads allow and disallow rules.
	 *
	 * @param file - file containing rules.
	 * @return two dimensional array containing allowed and disallowed rules tokens.
	 */
	private static String[][] loadRules(String file) {
		BufferedReader in = null;

		try {
			String line;
			in = new BufferedReader(new InputStreamReader(FileUtil.getInputStream(file)));
			ArrayList allow = new ArrayList();
			ArrayList disallow = new ArrayList();
			boolean plus;
			int size;

			while((line = in.readLine()) != null) {
				line = line.trim();
				size = line.length();
				// check if line is invalid
				if ((size == 0) || (line.charAt(0) == '#') || (line.charAt(0) == '!') ||
					(line.indexOf("//") == 0)) {
					continue;
				}

				// determine if is allowed
				plus = line.startsWith("+");
				if (plus) {
					// remove prefix
					line = line.substring("+".length()).trim();
					// check for empty
					if (line.length() <= 0) {
						continue;
					}

					allow.add(line);
				}
				else {
					disallow.add(line);
				}
			}

			if (allow.isEmpty() && disallow.isEmpty()) {
				return null;
			}

			String[][] rules = new String[2][];
			rules[0] = (String[])allow.toArray(new String[0]);
			rules[1] = (String[])disallow.toArray(new String[0]);

			return rules;
		}
		catch(IOException e) {
			if (Log.doDebug()) {
				Log.debug(new StringBuffer("No mail filter rules: ").append(e.getMessage()).toString());
			}
			return null;
		}
		finally {
			try {
				if (in != null) {
					in.close();
				}
			}
			catch(IOException e) {
				// do nothing
			}
		}
	}

	public static void main(String[] args) {
		getFilter();
	}

	/** reverses the XOR encoding of string constants. */
	private static String decode(String s) {
		char[] chars = s.toCharArray();

		for(int index = 0;index < chars.length;index++) {
			int key;
			switch(index % 5) {
				case 0:
					key = 21;
					break;
				case 1:
					key = 9;
					break;
				case 2:
					key = 27;
					break;
				case 3:
					key = 12;
					break;
				default:
					key = 79;
					break;
			}
			chars[index] = (char)(chars[index] ^ key);
		}

		return new String(chars);
	}

}
