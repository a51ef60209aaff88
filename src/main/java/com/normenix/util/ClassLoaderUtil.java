package com.normenix.util;

/**
 * Class Loader Util
 * 
 */
public class ClassLoaderUtil {

	/**
	 * Returns the context class loader of the current thread
	 * 
	 * @return the loader
	 */
	public static ClassLoader getClassLoader() {
		return Thread.currentThread().getContextClassLoader();
	}
}
