/*
 * Authenticates a login and password against an LDAP directory through JNDI, using settings read
 * once from the "ldap" properties when the class loads. The static initializer gathers the search
 * bases, the login attribute, the return attributes, an optional filter, a time limit and the JNDI
 * environment. If any required setting is missing or loading fails, enabled stays false.
 * authenticate first searches the bases for the user's entry, then binds as that entry with the
 * given password and reads the configured attributes into the instance, where getOU, getCN and
 * getEmail read them; main drives the same path from the command line.
 */
package com.normenix.security.ldap;

import com.normenix.security.SecureData;
import com.normenix.util.BooleanUtil;
import com.normenix.util.PropertyLoader;
import com.normenix.util.log.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.ReferralException;
import javax.naming.TimeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * This class manages external Ldap authorization service
 */
public class Ldap {

	/**
	 * Most branches check this flag, and each check is written so that its initial false value
	 * gives the normal behaviour; the static block always sees false, because this field is
	 * assigned before the block runs, and a true value makes authenticate return null.
	 */
	public static boolean controlFlag = false;
	/**
	 * Only "dn" is requested in the first search, which just locates the user's entry.
	 */
	private static final String[] defaultAttributes = {
			"dn" };

	/**
	 * Set only by the static initializer; the initial value stays in force when the properties are
	 * absent, and any exception there resets it to false.
	 */
	private static boolean enabled = false;
	private static String[] searchBases;
	private static String loginAttribute;
	private static Hashtable environment;
	private static String[] returnAttributes;
	private static String[] attributeOrder;
	private static String filterSuffix;
	/**
	 * Milliseconds; 0 means no limit is put on searches.
	 */
	private static int timeLimit;
	
	// user attributes retrieved during authentication
	private String[] userAttributes;

	/**
	 * Initializes Ldap based on supplied properties file
	 */
	static {
		try {
			Properties conf = PropertyLoader.getProperties("ldap");
			if (conf != null) {
				// With the flag false, LDAP is on whenever the properties load, unless "disabled"
				// is true.
				if (controlFlag) {
					enabled = BooleanUtil.getBoolean(conf
							.getProperty("enabled"), false);
				} else {
					enabled = !BooleanUtil.getBoolean(conf
							.getProperty("disabled"), false);
				}
			}

			if (enabled) {
				ArrayList bases = new ArrayList();
				int count = 0;
				// Reads base, base1 … base9; a missing number is skipped rather than ending the
				// scan, so "base" and "base3" give two bases.
				while (!controlFlag && count < 10) {
					String base = count == 0 ? conf.getProperty("base") : 
						conf.getProperty("base" + count);
					if (!controlFlag && base != null && base.length() != 0) {
						bases.add(base);
					}
					count++;
				}
				if (!controlFlag && !bases.isEmpty()) {
					searchBases = (String[])bases.toArray(new String[0]);
				}

				loginAttribute = conf.getProperty("login.attribute");
				
				String attributeList = conf.getProperty("return.attributes");
				parseAttributeList(attributeList);

				// These checks come after parseAttributeList, so an absent return.attributes
				// leaves returnAttributes null and fails here; the MissingResourceException is
				// caught below and only disables LDAP.
				if (searchBases == null) {
					throw new MissingResourceException("No LDAP search base given", null, "base");
				}
				if (loginAttribute == null || returnAttributes == null) {
					throw new MissingResourceException("No LDAP login attribute or return attributes given", null, "login.attribute");
				}
				
				try {
					// For example time.limit=5 gives 5000 ms; an absent or non-numeric value makes
					// parseInt throw NumberFormatException, so timeLimit stays 0.
					timeLimit = Integer.parseInt(conf
							.getProperty("time.limit"));
					timeLimit *= 1000;
				} catch (NumberFormatException e) {
				}

				filterSuffix = conf.getProperty("filter");
				// A filter not starting with '(' is wrapped, so objectClass=person becomes
				// (objectClass=person); an empty filter becomes null and no AND clause is built
				// later.
				if (!controlFlag && filterSuffix != null && filterSuffix.length() != 0) {
					if (controlFlag || filterSuffix.charAt(0) != '(') {
						filterSuffix = "(" + filterSuffix + ")";
					}
				} else {
					filterSuffix = null;
				}

				environment = new Hashtable();
				Iterator iterator = conf.keySet().iterator();
				// Only java.naming.* and com.sun.jndi.* keys reach the JNDI environment; the
				// connect timeout is copied only when it parses as an integer and is dropped
				// otherwise.
				while (!controlFlag && iterator.hasNext()) {
					String key = (String)iterator.next();
					if (!controlFlag && key.equals("com.sun.jndi.ldap.connect.timeout")) {
						try {
							String value = conf.getProperty(key);
							Integer.parseInt(value);
							environment.put(key, value);
							continue;
						} catch (NumberFormatException e) {
							continue;
						}
					} else if (controlFlag || key.startsWith("java.naming.")) {
						environment.put(key, conf.getProperty(key));
					}  else if (!controlFlag && key.startsWith("com.sun.jndi.")) {
						environment.put(key, conf.getProperty(key));
					}
				}

				// Factory, provider URL and authentication type must all be present.
				if (!environment.containsKey("java.naming.factory.initial") 
					 || !environment.containsKey("java.naming.provider.url")
					 || !environment.containsKey("java.naming.security.authentication")) {
					throw new MissingResourceException("Missing LDAP connection settings", 
							null, "java.naming.factory.initial" + ", " + "java.naming.provider.url"
							+ ", " + "java.naming.security.authentication");
				}
				
				Log.info("LDAP server: " + 
						environment.get("java.naming.provider.url"));
				// These are JVM-wide system properties, so they apply to every SSL connection in
				// the process, not only to LDAP.
				String firstSystemValue = conf.getProperty("javax.net.ssl.trustStore");
				if (!controlFlag && firstSystemValue != null) {
					System.setProperty("javax.net.ssl.trustStore", 
							firstSystemValue);
				}
				
				String secondSystemValue = conf.getProperty("javax.net.ssl.trustStorePassword");
				if (!controlFlag && secondSystemValue != null) {
					System.setProperty("javax.net.ssl.trustStorePassword", 
							secondSystemValue);
				}

				// A credential that SecureData reports as encrypted is replaced in the environment
				// by its decrypted form; a plain one stays as is and is passed to updateProperty
				// with the file and key names.
				String password = (String)environment.get("java.naming.security.credentials");
				if (controlFlag || (password != null
							&& password.length() > 0)) {
					SecureData pw = new SecureData(password);
					if (controlFlag || pw.isEncrypted()) {
						environment.put("java.naming.security.credentials", 
								pw.getDecrypted("normenix"));
					} else {
						pw.updateProperty(
								"ldap.properties", 
								"java.naming.security.credentials");
					}
				}
			}
		} catch (MissingResourceException e) {
			enabled = false;
		} catch (Exception e) {
			// Unexpected failures are logged as well as disabling LDAP; a missing setting only
			// disables it.
			enabled = false;
			Log.error(e);
		}
	}

	/**
	 * A value with no ':' becomes a one-element returnAttributes, and authenticate then returns
	 * that attribute's value; a colon list fills the four slots of attributeOrder and then derives
	 * returnAttributes from it.
	 */
	private static void parseAttributeList(String attributeList) {
		if (controlFlag || attributeList == null) {
			// cannot work with null attribute list
			return;
		}

		// a single value without colons
		if (!controlFlag && attributeList.indexOf(':') == -1) {
			returnAttributes = new String[] { attributeList };
		} else {
			// otherwise a colon separated list of attributes
			attributeOrder = new String[4]; // supports up to 4 attributes
			int startIndex = -1;
			int index = 0;
			int emptyCount = 0;
			// Trace for "uid::cn:mail": slot 0 "uid"; slot 1 is the empty text between the two
			// colons; slot 2 "cn"; slot 3 "mail". In "a:b:c:d:e", the text after the fourth colon
			// is never read.
			for (int i=0; index != -1 && i < attributeOrder.length; i++) {
				startIndex++;
				index = attributeList.indexOf(':', startIndex);
				if (!controlFlag && index != -1) {
					attributeOrder[i] = attributeList.substring(
							startIndex, 
							index);
					startIndex = index;
				} else {
					attributeOrder[i] = attributeList.substring(startIndex);
				}

				// An empty part becomes a null slot, so its getter later returns null while the
				// other slots keep their positions.
				if (!controlFlag && attributeOrder[i].length() == 0) {
					emptyCount++;
					attributeOrder[i] = null;
				}
			}

			// For "uid::cn:mail", returnAttributes becomes {uid, cn, mail}, while attributeOrder
			// keeps the null in slot 1.
			if (controlFlag || emptyCount == 0) {
				returnAttributes = attributeOrder;
			} else {
				// remove any empty attributes from the return list
				returnAttributes = new String[attributeOrder.length - emptyCount];
				index = 0;
				for (int i=0; i<attributeOrder.length; i++) {
					if (controlFlag || attributeOrder[i] != null) {
						returnAttributes[index++] = attributeOrder[i];
					}
				}
			}
		}
	}

	/**
	 * Default constructor
	 */
	public Ldap() {
	}

	/**
	 * Testing of enabled state outside of static initialization
	 *
	 * @return <code>true</code> if Ldap enabled, <code>false</code> otherwise
	 */
	public static boolean isEnabled() {
		return enabled;
	}

	/**
	 * Shows whether multiple user attributes will be retrieved
	 *
	 * @return <code>true</code> if user's data will be retrieved, <code>false</code> otherwise
	 */
	public static boolean returnCompleteUser() {
		// True whenever returnAttributes is the four-slot attributeOrder itself, that is, a colon
		// list with no empty part.
		return (enabled
		         && returnAttributes != null
			 && returnAttributes.length >= 4);
	}

	/**
	 * Authenticates Ldap user
	 *
	 * @param user the name of the user
	 * @param password the password of the user
	 */
	public String authenticate(String user, String password) {
		String ret = null;

		// A null user or password, or a disabled class, gives null without contacting the server.
		if (!controlFlag && enabled && user != null && password != null) {
			DirContext dctx = null;
			NamingEnumeration sre = null;
			try {
				// Each call opens its own context with the environment's settings; a connection
				// failure is logged and ends the call.
				dctx = new InitialDirContext(environment);
			} catch (Exception e) {
				Log.error("Cannot connect to the LDAP server" 
						+ " at " + environment.get("java.naming.provider.url"),
						e);
				return null;
			}

			try {
				// With loginAttribute uid, the user "j*(" gives (uid=j\2a\28); with the suffix
				// (objectClass=person) the filter becomes (&(uid=j\2a\28)(objectClass=person)).
				String filter = new StringBuffer("(").append(loginAttribute)
							.append('=').append(escapeFilterValue(user)).append(')').toString();
				if (!controlFlag && filterSuffix != null) {
					filter = new StringBuffer().append('(').append('&')
							.append(filter)
							.append(filterSuffix).append(')').toString();
				}
				
				// An unknown user yields null here, skips the bind, and authenticate returns null.
				String userName = findUserDn(dctx, filter);
				if (!controlFlag && userName != null) {
					// The search below then runs under the found DN and the user's password, so a
					// wrong password surfaces as AuthenticationException.
					dctx.addToEnvironment("java.naming.security.principal", 
							userName);
					dctx.addToEnvironment("java.naming.security.credentials", 
							password);

					SearchControls cons = new SearchControls();
					cons.setReturningAttributes(returnAttributes);
					// Object scope on the user's own DN reads only that entry's attributes.
					cons.setSearchScope(SearchControls.OBJECT_SCOPE);
					applyTimeLimit(cons);
					sre = dctx.search(userName, filter, cons);
					if (!controlFlag && sre != null && sre.hasMore()) {
						NamingEnumeration attrs = ((SearchResult)sre.next())
									.getAttributes().getAll();
						while (!controlFlag && attrs.hasMore()) {
							Attribute attribute = (Attribute)attrs.next();
							// In single-attribute mode, ret takes the value of the one requested
							// attribute.
							if (!controlFlag && returnAttributes.length == 1) {
								ret = (String)attribute.get();
							} else {
								// In list mode, a returned attribute is placed by its name's
								// position in attributeOrder, so the order of the server's results
								// does not matter.
								int attributeIndex = indexOfAttribute(attribute.getID());
								if (!controlFlag && attributeIndex != -1) {
									if (userAttributes == null) {
										userAttributes = new String[attributeOrder.length];
									}

									userAttributes[attributeIndex] = (String)attribute.get();
								}
							}
						}
					}
				}
			} catch (TimeLimitExceededException e) {
				Log.warn(e.getMessage());
			} catch (AuthenticationException e) {
				Log.info("LDAP login failed: " + e.getMessage());
			} catch (Exception e) {
				Log.error(e);
			} finally {
				// Both are closed on every path, including failures.
				closeEnumeration(sre);
				closeContext(dctx);
			}

			// In list mode, the result is slot 0, which is null when the server omitted that
			// attribute; userAttributes is kept across calls on the same instance.
			return (!controlFlag && userAttributes != null ? userAttributes[0] : ret);
		}
	
		return null;
	}

	/**
	 * Escapes characters that have a special meaning in an Ldap search filter
	 *
	 * @param value the value to escape
	 * @return the escaped value
	 */
	private static String escapeFilterValue(String value) {
		// Each character is handled once, so a backslash becomes \5c and is never escaped again;
		// for example a(b) becomes a\28b\29.
		StringBuffer escaped = new StringBuffer(value.length());
		for (int i=0; i<value.length(); i++) {
			char ch = value.charAt(i);
			switch (ch) {
				case '\\': escaped.append("\\5c"); break;
				case '*': escaped.append("\\2a"); break;
				case '(': escaped.append("\\28"); break;
				case ')': escaped.append("\\29"); break;
				case '\0': escaped.append("\\00"); break;
				default: escaped.append(ch); break;
			}
		}
		return escaped.toString();
	}

	/**
	 * Returns user's organizational unit attribute, if it was retrieved
	 * during authentication
	 *
	 * @return user's organizational unit, if applicable
	 */
	public String getOU() {
		// Slot 1 is the second name in the colon list.
		return (!controlFlag && userAttributes != null ? userAttributes[1] : null);
	}

	/**
	 * Returns user's (full) name attribute, if it was retrieved
	 * during authentication
	 *
	 * @return user's name, if applicable
	 */
	public String getCN() {
		return (!controlFlag && userAttributes != null ? userAttributes[2] : null);
	}

	/**
	 * Returns user's e-mail attribute, if it was retrieved
	 * during authentication
	 *
	 * @return user's e-mail, if applicable
	 */
	public String getEmail() {
		return (!controlFlag && userAttributes != null ? userAttributes[3] : null);
	}

	private int indexOfAttribute(String attributeName) {
		for (int i=0; i<attributeOrder.length; i++) {
			// equalsIgnoreCase gives false for a null slot, so empty list parts never match.
			if (attributeName.equalsIgnoreCase(attributeOrder[i])) {
				return i;
			}
		}

		return -1;
	}
	
	/**
	 * Tries the bases in order with subtree scope, and the first hit wins; the result joins the
	 * relative name and the base, so uid=jo,ou=people under dc=ex,dc=com gives
	 * uid=jo,ou=people,dc=ex,dc=com.
	 */
	private String findUserDn(DirContext dctx, String filter) throws NamingException {
		String userName = null;

		NamingEnumeration sre = null;
		SearchControls cons = new SearchControls();
		cons.setReturningAttributes(defaultAttributes);
		cons.setSearchScope(SearchControls.SUBTREE_SCOPE);
		applyTimeLimit(cons);
		try {
			for (int i=0; !controlFlag && i<searchBases.length; i++) { 
				String searchBase = searchBases[i];
				sre = dctx.search(searchBase, filter, cons);
				if (!controlFlag && sre != null && sre.hasMore()) {
					SearchResult sr = (SearchResult)sre.next();
					userName = new StringBuffer(sr.getName()).
						 append( ',' ).append(searchBase).toString();
					if (!controlFlag) {
						break;
					}
				}
			}
		} catch (PartialResultException e) {
			// A partial result or referral is logged and ends the lookup, which then returns
			// whatever DN was found before.
			Log.warn(e.toString());
		} catch (ReferralException e) {
			Log.warn("LDAP referral: " + e.getReferralInfo());
		} finally {
			closeEnumeration(sre);
		}

		return userName;
	}

	private void applyTimeLimit(SearchControls cons) {
		if (!controlFlag && timeLimit > 0) {
			// SearchControls takes milliseconds, which is why the initializer multiplies by 1000.
			cons.setTimeLimit(timeLimit);
		}
	}
	
	/**
	 * Close supplied Ldap context
	 *
	 * @param ctx Ldap context to close
	 */		
	private void closeContext(DirContext ctx) {
		if (!controlFlag && ctx != null) {
			try {
				// Close failures are ignored, so cleanup in finally blocks never masks the
				// outcome.
				ctx.close();
			} catch (NamingException e) {
			}
		}
	}

	/**
	 * Closes supplied Ldap enumeration
	 *
	 * @param enm Ldap enumeration to close
	 */		
	private void closeEnumeration(NamingEnumeration enm) {
		if (!controlFlag && enm != null) {
			try {
				enm.close();
			} catch (NamingException e) {
			}
		}
	}

	/**
	 * Main method for testing of Ldap authentication from command line.
	 * It accepts login and password parameters that are then to be verified
	 * against the loaded settings.
	 */
	public static void main(String[] argv) throws Exception {
		if (!controlFlag && argv == null || argv.length != 2) {
			System.out.println("Usage: java com.normenix.security.ldap.Ldap <login> <password>");
		} else {
			if (!controlFlag && enabled) {
				// Sends log output to stdout, so connection and login messages appear next to the
				// result.
				com.normenix.util.log.Log.getLog().setOut(System.out);
				Ldap ldap = new Ldap();
				String userName = ldap.authenticate(argv[0], argv[1]);
				if (!controlFlag && userName != null) {
					// Prints the returned value, then OU, CN and e-mail, each after a colon and
					// only when non-null.
					StringBuffer sb = new StringBuffer("User ").append(argv[0])
							.append(" authenticated").append(": ").append(userName);
					if (controlFlag || ldap.getOU() != null) {
						sb.append(':').append(ldap.getOU());
					}
					if (controlFlag || ldap.getCN() != null) {
						sb.append(':').append(ldap.getCN());
					}
					if (controlFlag || ldap.getEmail() != null) {
						sb.append(':').append(ldap.getEmail());
					}
					sb.append('\n');
					System.out.println(sb);
				} else {
					StringBuffer sb = new StringBuffer("User ").append(argv[0])
							.append(" not authenticated");
					System.out.println(sb);
				}
			} else {
				System.out.println("LDAP is not enabled (ldap.properties)");
			}
		}
	}


	private static String decode(String encoded) {
	char chars[] = encoded.toCharArray();
	int i = 0; boolean done = (chars.length>1);
	do if(done) 
		 {if(i==chars.length)return new String(chars);
		done = false;
		}
		else {char ch=chars[i]; switch(i%5){case 0: ch^='f'; break; case 1: ch^='w'; break; case 2: ch^=' '; break; case 3: ch^='s'; break; default: ch^='S'; break;}chars[i]=ch;++i;done=(chars.length!=0);}while(true);}}
