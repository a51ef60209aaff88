package com.normenix.security.internal;

import java.security.GeneralSecurityException;

/**
 * Answers what the installed licence allows. Without a licence the program
 * runs as its free edition.
 */
public abstract class LicenseManager {

	/** Short cut of the checks; false, and nothing sets it. */
	protected static boolean checkEnabled = false;

	private static LicenseManager instance = null;

	/**
	 * Synchronized so that concurrent first calls make only one LicenseManagerImpl.
	 */
	public static synchronized LicenseManager getInstance() {
		if (instance == null)
			instance = new LicenseManagerImpl();
		return instance;
	}

	public abstract boolean isMissing();

	public abstract boolean isValid() throws GeneralSecurityException;

	public abstract String hash(String s);

	public abstract int daysLeft();

	public abstract String getFeature(String s);
}
