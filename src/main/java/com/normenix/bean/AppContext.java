/*
 * Exposes application-wide settings that SystemProperties reads once when the class is
 * initialized, each falling back to a default if its key is absent. Because the values sit in
 * static fields, later property changes are not seen by the getters. Also derives the installation
 * home from the location of normenix.properties.
 */
package com.normenix.bean;

import com.normenix.util.ResourceFile;
import com.normenix.util.SystemProperties;

import java.io.File;

/**
 * application context
 */
public class AppContext {

	// forgot password
	private static boolean enableForgotPassword = SystemProperties
	.getPropertyAsBoolean("forgot.password", true);
	
	// account self registration
	private static boolean enableNewUserRegister = SystemProperties
	.getPropertyAsBoolean("self.register",
			false);

	// enable captcha
	private static boolean enableCaptcha = SystemProperties
	.getPropertyAsBoolean("captcha",
			false);

	// show guest preferences
	private static boolean enableGuestPrefs = SystemProperties
	.getPropertyAsBoolean("guest.prefs",
			false);

	// show page overflow
	private static boolean enablePageOverflow = SystemProperties
	.getPropertyAsBoolean("page.overflow",
			false);

	// enable TO mail address
	private static boolean enableToMail = SystemProperties
	.getPropertyAsBoolean("mail.to",
			false);

	// enable bcc mail address
	private static boolean enableBccMail = SystemProperties
			.getPropertyAsBoolean("mail.bcc",
					false);

	// allow download log file
	private static boolean enableLogDownload = SystemProperties
			.getPropertyAsBoolean("log.download",
					true);
	
	// account lockout threshold
	private static int accountLockoutThreshold = SystemProperties
	.getPropertyAsInteger("lockout.threshold",
			0);

	// account lockout duration, configured in minutes, kept in milliseconds
	private static int accountLockoutDuration = 60 * 1000 * SystemProperties
	.getPropertyAsInteger("lockout.duration",
			0);

	// redirect after login
	private static boolean enableLoginRedirect = SystemProperties
	.getPropertyAsBoolean("login.redirect",
			false);

	/**
	 * get application home directory, or null if it cannot be resolved
	 */
	public static String getHome() {
		// The home directory sits three levels above the properties file. For example,
		// /app/WEB-INF/classes/normenix.properties resolves to /app.
		String home = null;
		try {
			File config = ResourceFile.getFile("normenix.properties");
			home = config.getParentFile().getParentFile().getParent();
		} catch (Exception e) {
		}
		return home;
	}
	
	public static boolean getEnableForgotPassword(){
		return enableForgotPassword;
	}

	public static boolean getEnableNewUserRegister() {
		return enableNewUserRegister;
	}

	public static boolean getEnableCaptcha() {
		return enableCaptcha;
	}

	public static boolean getEnableGuestPrefs() {
		return enableGuestPrefs;
	}

	public static boolean getEnablePageOverflow() {
		return enablePageOverflow;
	}

	public static boolean getEnableLogDownload() {
		return enableLogDownload;
	}
	
	public static boolean getEnableToMail() {
		return enableToMail;
	}
	
	public static boolean getEnableBccMail() {
		return enableBccMail;
	}
	
	public static int getAccountLockoutThreshold(){
		return accountLockoutThreshold;
	}

	/**
	 * Converts the configured minutes to milliseconds, so a lockout.duration of 15 gives 900000.
	 * The int product overflows for values above about 35791 minutes.
	 */
	public static int getAccountLockoutDuration() {
		return accountLockoutDuration;
	}
	
	/**
	 * Lockout is active only for a positive threshold, so the default of 0 leaves it off.
	 */
	public static boolean getEnableAccountLockout(){
		return accountLockoutThreshold>0;
	}
	
	public static boolean getEnableLoginRedirect(){
		return enableLoginRedirect;
	}

	/**
	 * Uses the same per-position XOR as Admin's helper, but with its own five-value key. Running
	 * it twice returns the original input.
	 */
	private static String decodeXor(final String input)
    {
        final char[] chars = input.toCharArray();
        final int len = chars.length;

        for (int i = 0; i < len; i++)
        {

            int x;
            switch (i % 5)
            {
            case 0:
                x = 60;
                break;
            case 1:
                x = 5;
                break;
            case 2:
                x = 60;
                break;
            case 3:
                x = 54;
                break;
            default:
                x = 60;
                break;
            }
            chars[i] ^= x;
        }

        return new String(chars);
    }
}
