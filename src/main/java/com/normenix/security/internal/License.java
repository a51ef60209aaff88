package com.normenix.security.internal;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.TreeSet;

/**
 * A signed licence: a properties resource whose entries are its features and
 * whose "signature" entry signs the other entries.
 */
public final class License {

	private static final String RESOURCE = "normenix.license";

	private static final String SIGNATURE = "signature";

	private final Properties properties;

	private License(Properties properties) {
		this.properties = properties;
	}

	public static License loadLicense() throws LicenseNotFoundException {
		// A resource on the class path; absence is reported as LicenseNotFoundException.
		InputStream in = License.class.getClassLoader().getResourceAsStream(RESOURCE);
		if (in == null)
			throw new LicenseNotFoundException();
		try {
			Properties properties = new Properties();
			properties.load(in);
			return new License(properties);
		} catch (IOException e) {
			// A read failure is also reported as a missing licence.
			throw new LicenseNotFoundException(e.getMessage());
		} finally {
			// A close failure is ignored; the properties are already read.
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	public String getSignature() {
		return properties.getProperty(SIGNATURE);
	}

	/** The signed text: every entry but the signature, sorted, one per line. */
	public String getContent() {
		StringBuilder content = new StringBuilder();
		// Sorting makes the text the same in whatever order the file lists its entries, so the
		// signature must be made over this exact text.
		for (String key : new TreeSet<String>(properties.stringPropertyNames())) {
			if (!key.equals(SIGNATURE))
				content.append(key).append('=').append(properties.getProperty(key)).append('\n');
		}
		return content.toString();
	}

	public String getExpiration() {
		// The expiration is an ordinary entry, so it is covered by the signature.
		return getFeature("expiration");
	}

	public String getFeature(String name) {
		return properties.getProperty(name);
	}
}
