/*
 * Rebuilds a DSA public key from its X.509 encoded bytes with the platform's KeyFactory.
 */
package com.normenix.security.internal;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

public final class KeyUtil {

	private KeyUtil() {
	}

	/** The public key of its X.509 encoded bytes. */
	public static PublicKey getPublic(byte[] encoded) throws GeneralSecurityException {
		// Bytes that are not an encoded DSA key fail with an InvalidKeySpecException, a
		// GeneralSecurityException.
		return KeyFactory.getInstance("DSA").generatePublic(new X509EncodedKeySpec(encoded));
	}
}
