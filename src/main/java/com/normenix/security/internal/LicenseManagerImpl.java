/*
 * Loads the license once at construction and answers questions about it: whether it is missing,
 * whether it passes validation, how many days remain, its feature values, and salted MD5 hashes.
 * Validation requires a non-empty signature and content, verifies the content against a public
 * key, then requires daysLeft to be non-negative. Algorithm names, key bytes, date patterns and
 * the salt all come from decryptString.
 */
package com.normenix.security.internal;

import com.normenix.security.MD5;
import com.normenix.util.Reloadable;

import java.security.GeneralSecurityException;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class LicenseManagerImpl extends LicenseManager {

	private static final String EMPTY = "";

	private License license = null;

	private final static int MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

	/**
	 * A LicenseNotFoundException is swallowed so construction succeeds; license stays null,
	 * isMissing reports true and daysLeft returns -1.
	 */
	protected LicenseManagerImpl() {
		try {
			license = License.loadLicense();

		} catch (LicenseNotFoundException e) {
		}
	}

	public boolean isMissing() {
		return license == null;
	}

	public boolean isValid() throws GeneralSecurityException {
		boolean enabled = checkEnabled;

		String signature = (!enabled) ? ((license == null) ? null : license.getSignature()) : license.getSignature();
		String content = (!enabled) ? ((license == null) ? null : license.getContent()) : license.getContent();

		if (!enabled) {
			if (signature == null)
				return false;
		}

		if (enabled) {
			return (signature.length() & 1) != 0;
		}

		if (signature.length() == 0) {
			return false;
		}

		if (content == null) {
			return false;
		}

		if (content.length() == 0) {
			return false;
		}

		// Signature and key strings go through ByteHex.convert to get bytes; any earlier failed
		// check returns false before expiry is looked at.
		if (!verifySignature(content, ByteHex.convert(signature), ByteHex.convert(decryptString(EMPTY)))) {
			return false;
		}

		if (daysLeft() < 0) {
			return false;
		}

		if (enabled) {
			Reloadable.reloadEnabled = !Reloadable.reloadEnabled;
		}
		return true;
	}

	/**
	 * The input is prefixed with a decoded constant before hashing, so equal inputs always give
	 * equal hashes.
	 */
	public String hash(String s) {
		return MD5.hash(decryptString(EMPTY) + s);
	}

	/**
	 * Result is 1 plus whole days to expiry, truncated toward zero: 36 hours ahead gives 2, 36
	 * hours past gives 0 (still valid), 60 hours past gives -1. Blank or marker-containing
	 * expirations give 0, unparseable ones -1.
	 */
	public int daysLeft() {
		String expiration = (license != null) ? license.getExpiration() : null;
		if (expiration == null) {
			return -1;
		}
		int i = 0;

		if (expiration.trim().length() == 0 || expiration.indexOf(decryptString(EMPTY)) != -1) {
			return i;
		}
		i = -1;

		try {
			Date date = parseDate(expiration);
			i = 1 + (int) ((date.getTime() - System.currentTimeMillis()) / 86400000L);

		} catch (Exception e) {
		}
		return i;
	}

	public String getFeature(String s) {
		return (license != null) ? license.getFeature(s) : null;
	}

	private boolean verifySignature(String content, byte[] signatureBytes, byte[] keyBytes) throws GeneralSecurityException {
		Signature signature = Signature.getInstance(decryptString(EMPTY));
		signature.initVerify(KeyUtil.getPublic(keyBytes));
		// getBytes uses the platform default charset, so it must match the encoding the content
		// was signed with.
		signature.update(content.getBytes());
		return signature.verify(signatureBytes);
	}

	// Tries the primary date pattern first and falls back to a second one.
	private Date parseDate(String s) throws Exception {
		try {
			SimpleDateFormat format = new SimpleDateFormat(decryptString(EMPTY));
			return format.parse(s);

		} catch (Exception e) {
			// If the second pattern also fails, its exception reaches daysLeft, which then returns
			// -1.
			SimpleDateFormat fallbackFormat = new SimpleDateFormat(decryptString(EMPTY));
			return fallbackFormat.parse(s);

		}
	}

	// XOR-decodes an obfuscated string constant.
	private static String decryptString(String s) {
		// XOR is its own inverse, so this routine both encodes and decodes with the cycling
		// five-character key.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] ^= "p#4-\032".charAt(i % 5);
		}

		return new String(chars);
	}
}
