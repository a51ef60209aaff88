/*
 * Loads the "normenix" properties once at class initialisation and overlays any keys from
 * "normenix-local", then serves lookups from that shared Properties object through string, boolean
 * and integer getters.
 */
package com.normenix.util;

import java.util.MissingResourceException;
import java.util.Properties;

public class SystemProperties {
  private final static Properties properties;
  static {
    properties = PropertyLoader.getProperties("normenix");
    
    // Override the loaded properties with the ones from a second resource if any
    try {
      // Entries from the second resource replace base entries with the same name; its absence,
      // signalled by MissingResourceException, is tolerated, and a null or empty set changes
      // nothing.
      Properties props = PropertyLoader.getProperties("normenix-local");
      if (properties != null && props != null && !props.isEmpty())
        properties.putAll(props);
    } catch (MissingResourceException mre) {
      // this file is not required
    }
  }

  public static String getProperty(String key) {
    return properties.getProperty(key);
  }

  /**
   * Turning the raw value into a boolean, including a missing key's null, is left to BooleanUtil
   * with the given default.
   */
  public static boolean getPropertyAsBoolean(String key, boolean defaultValue) {
    String v = properties.getProperty(key);
    return BooleanUtil.getBoolean(v, defaultValue);
  }

  public static Boolean getPropertyAsBooleanOrNull(String key) {
    String v = properties.getProperty(key);
    return BooleanUtil.getBooleanOrNull(v);
  }
  
  /**
   * Missing, empty or non-integer values give the default; for example, "12" yields 12, while
   * "12a" or " 12" yields defaultValue because parseInt does not trim.
   */
  public static int getPropertyAsInteger(String key, int defaultValue) {
      String v = properties.getProperty(key); 
      if (v != null && v.length() > 0) {
          try { return Integer.parseInt(v); } catch (NumberFormatException e) { }
      }
      return defaultValue;
  }

  private static String xorDecode(String xorstr) {
    char[] chars = xorstr.toCharArray();
    int len = chars.length;
    int i = 0;
    // strings longer than one char are checked for their end before each step
    boolean check = len > 1;
    while (true) {
      if (check) {
        if (i >= len)
          return new String(chars);
        check = false;
        continue;
      }
      chars[i] ^= (i % 5) == 0 ? 0x29 : (i % 5) == 1 ? 0xa : (i % 5) == 2 ? 0x10
          : (i % 5) == 3 ? 0x5c : 0x55;
      i++;
      check = true;
    }
  }
}
