package com.normenix.bean;

import com.normenix.VersionUID;
import com.normenix.security.internal.LicenseManager;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.net.InetAddress;
import java.util.Set;

public final class Project$Edition {
	private static int num5Value = 5;

	private static int num99Value = 99;

	private static boolean ldapEnabled = false;

	private static boolean screenshotEnabled = false;

	private static boolean reminderEnabled = false;

	private static boolean typableEnabled = false;

	private static boolean userstatusEnabled = false;

	static {
		try {
			LicenseManager lm = LicenseManager.getInstance();
			boolean valid = lm.isMissing();
			if (valid) {
				Log.error(decode(""));
			} else {

				valid = lm.hash(decode("")).equals(decode(""));
				if (!valid) {
					Log.error(decode(""));
				} else {

					valid = lm.isValid();

					if (!valid) {
						Log.error(decode(""));
					} else {

						valid = VersionUID.version.indexOf(lm
								.getFeature(decode(""))) == 8;
						if (!valid) {
							Log.error(decode("")
									+ VersionUID.version
									+ "");
						} else {

							valid = isThisHost(lm.getFeature(decode("")));
							if (!valid) {
								Log.error(decode(""));
							} else {

								try {
									num5Value = Integer.parseInt(lm.getFeature(decode("")));
								} catch (Exception e) {
								}
								try {
									num99Value = Integer.parseInt(lm.getFeature(decode("")));
								} catch (Exception e) {
								}
								String keyword = lm.getFeature(decode(""));
								// 空白视为未设置
								if (keyword != null && keyword.trim().length() == 0)
									keyword = null;

								// 未设置时, 以下四项默认开启
								String ldap = lm.getFeature(decode(""));
								ldapEnabled = keyword == null
										|| ldap != null && ldap.equals(decode(""));
								String screenshot = lm.getFeature(decode(""));
								screenshotEnabled = keyword == null
										|| screenshot != null && screenshot.equals(decode(""));
								String reminder = lm.getFeature(decode(""));
								reminderEnabled = keyword == null
										|| reminder != null && reminder.equals(decode(""));
								String typable = lm.getFeature(decode(""));
								typableEnabled = keyword == null
										|| typable != null && typable.equals(decode(""));
								String userstatus = lm.getFeature(decode(""));
								userstatusEnabled = userstatus != null
										&& userstatus.equals(decode(""));
							}
						}
					}
				}
			}
		} catch (Throwable e) {
		}
	}

	private static boolean isThisHost(String hosts) {
		if (hosts == null || hosts.trim().length() == 0)
			return true;

		try {
			InetAddress localAddr = InetAddress.getLocalHost();

			for (String host : (Set<String>) StringUtil.makeSet(hosts, decode(""))) {
				String s = host.trim();
				if (localAddr.equals(InetAddress.getByName(s))) {
					// ip已相同
					String canHost = localAddr.getHostName();
					if (canHost.equals(s))
						return true;

					// 取主机名后再作判断
					int index = canHost.indexOf('.');
					if (index != -1)
						canHost = canHost.substring(0, index);

					index = s.indexOf('.');
					if (index != -1)
						s = s.substring(0, index);

					if (canHost.equals(s))
						return true;
				}
			}
		} catch (Exception e) {
		}

		return false;
	}

	public static int num5() {
		return num5Value;
	}

	public static int num99() {
		return num99Value;
	}

	public static boolean ldap() {
		return ldapEnabled;
	}

	public static boolean screenshot() {
		return screenshotEnabled;
	}

	public static boolean reminder() {
		return reminderEnabled;
	}

	public static boolean typable() {
		return typableEnabled;
	}

	public static boolean userstatus() {
		return userstatusEnabled;
	}

	// 按位异或还原混淆过的字符串
	private static String decode(String s) {
		char[] cs = s.toCharArray();
		int i = 0;
		do {
			int key;
			switch (i % 5) {
			case 0:
				key = 101;
				break;
			case 1:
				key = 37;
				break;
			case 2:
				key = 52;
				break;
			case 3:
				key = 84;
				break;
			default:
				key = 32;
				break;
			}
			cs[i] = (char) (cs[i] ^ key);
			i++;
		} while (i < cs.length);
		return new String(cs);
	}

}
