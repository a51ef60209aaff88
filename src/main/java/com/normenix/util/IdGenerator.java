package com.normenix.util;

/**
 * A utility class to generate an ID.
 */
public class IdGenerator {

	private static int counter = 0;
	static Class idClass;

	/**
	 * Returns an ID made of the current time in milliseconds
	 * followed by a running counter.
	 */
	public final static String getId() {
		return getIdAsStringBuffer(0).toString();
	}

	public final static StringBuffer getIdAsStringBuffer(int extraLength) {

		boolean enabled = StringUtil.enabled;
		Class idCls = idClass;

		if (!enabled) {
			if (idCls == null) {

				idCls = loadClass("com.normenix.util.IdGenerator");

				idClass = idCls;
			} else
				idCls = idClass;
		}

		long id = 0;
		synchronized (idCls) {

			int current = counter;
			int next = 999999;

			if (!enabled) {
				// restart the counter once it has passed 999999
				if (current > next)
					counter = 0;

				current = counter;
				next = current + 1;
			}

			counter = next;
			id = current;
		}

		long ts = System.currentTimeMillis();
		// currentTimeMillis needs 13; maxcounter needs 6
		StringBuffer buf = new StringBuffer(19 + extraLength);
		buf.append(ts);
		buf.append(id);

		return buf;
	}

	private static String decodeString(String _s) {
		char[] chars = _s.toCharArray();
		int len = chars.length;
		int i = 0;

		// each character is XORed with a key repeating every five characters
		do {
			chars[i] = (char) (chars[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 123 : 90 : 62 : 65 : 47));
			i++;
		} while (i < len);

		return new String(chars);
	}

	static Class loadClass(String name) {

		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			NoClassDefFoundError err = new NoClassDefFoundError();
			err.initCause(e);
			throw err;
		}
	}

}
