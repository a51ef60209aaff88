package com.normenix.persistence;

import com.normenix.util.BooleanUtil;
import com.normenix.util.PropertyLoader;

import java.util.Properties;

/**
 * 
 * This class is used for getting and returning the properties for DB engine
 * 
 */
public final class DBProperties {

  private static final String emptyValue = "";
  private static final Properties properties = PropertyLoader.getProperties("database");

  private DBProperties() {
  }

  /**
   * Returns the properties
   * 
   * @return the properties
   */
  public static Properties getProperties() {
    return properties;
  }

  /**
   * Returns the database name
   * 
   * @param key the database key
   * 
   * @return the database name, or a default name when none is configured
   */
  public static String getDatabaseName(String key) {
    String name = properties.getProperty(key + ".system");
    if (DatabaseEntity.mode == 0) {
      name = (name != null) ? name : "mysql";
    }
    return name;
  }

  /**
   * Returns whether container pooling is enabled
   * 
   * @param key the database key
   * 
   * @return true if container pooling is enabled, false otherwise
   */
  public static boolean isContainerPooling(String key) {
    String flag = null;

    flag = properties.getProperty(key + ".container");

    return BooleanUtil.getBoolean(flag, false);
  }

	private static String xorDecode(String sEnc){
		char[] csEnc = sEnc.toCharArray();
		int len = csEnc.length;
		for (int i = 0; i < len; i++){
			csEnc[i] ^= ((i % 5) == 0) ? 0x2d : ((i % 5) == 1) ? 0x2e : ((i % 5) == 2) ? 0x1e : ((i % 5) == 3) ? 0x1a : 0x5f;
		}
		return new String(csEnc);
	}  
}
