/*
 * Holds one label table per configured language and hands them out by locale key. A static
 * initializer first builds a default instance from the JVM default locale. If neither
 * labels_<lang>.properties nor labels_<lang>_<country>.properties is found, it switches that
 * default to Locale.US. It then adds one instance for each key listed by Language. Lookups by a
 * null or unknown key return the default instance. Instance methods read and write the instance's
 * ResourceProperties, joining a main key and an optional sub-key with '/' and falling back to the
 * plain key.
 */
package com.normenix.util;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class Label {
	
	private static final char separator = '/';
	
	/**
	 * Maps locale key strings such as "en" or "de_DE" to Label instances, sized from Language's
	 * entry count. The map is raw-typed, so lookups cast their result.
	 */
	private static HashMap instances = new HashMap(Language.getSize());
	
	/**
	 * Key of the instance returned when no locale, or an unknown one, is asked for. It can be
	 * renamed once during static init.
	 */
	private static String defaultKey = null;
	
	private ResourceProperties resources;
	
	private Locale locale;
	
	static {
		ResourceProperties properties = new ResourceProperties(
				"labels",
				"labels-local");
		
		Locale defaultLocale = Locale.getDefault();
		try {
			// The language-only resource is tried first, then language_country. An exception here
			// keeps the JVM default locale unchanged.
			ClassLoader loader = ClassLoaderUtil.getClassLoader();
			URL url = loader.getResource(
					"labels_" + defaultLocale.getLanguage() +
					".properties");
			if (url==null)
				url = loader.getResource(
						"labels_" +
						defaultLocale.getLanguage() + "_" +
						defaultLocale.getCountry() + ".properties");
			
			if (url==null) {
				defaultLocale = Locale.US;
			}
		} catch (Exception e) {
		}
		
		// The US default is keyed by language only, e.g. "en". Any other default is keyed
		// language_country, e.g. a de-DE default gives "de_DE".
		defaultKey = defaultLocale.getLanguage();
		if (!defaultLocale.equals(Locale.US)) {
			defaultKey += "_" + defaultLocale.getCountry();
		}
		instances.put(defaultKey, new Label(properties, defaultLocale));
		
		Field list = Language.getList();
		if (list!=null && !list.isEmpty()) {
			String[] values = list.getValue();
			// Keys already in the map are skipped, so the default instance is never rebuilt for
			// its own key.
			for (int i = 0; i < values.length; i++) {
				if (instances.containsKey(values[i]))
					continue;
				Locale locale;
				if (values[i].equals(Locale.US.toString())&&
						defaultKey.equals(Locale.US.getLanguage())) {
					// the default label becomes the one registered under the full US locale key
					Label label = (Label) instances.remove(defaultKey);
					// After re-keying, getInstance() and later containsKey checks use "en_US", and
					// no "en" entry remains.
					defaultKey = values[i];
					instances.put(defaultKey, label);
					continue;
				} else {
					// Splits on underscores into up to three parts. "fr" gives a language only,
					// "pt_BR" gives language and country, and "es_ES_TRAD" gives language, country
					// and a variant taken from everything after the second underscore.
					int left = values[i].indexOf('_');
					if (left==-1) {
						locale = new Locale(values[i]);
					} else {
						int right = values[i].indexOf('_',left+1);
						if (right==-1) {
							locale = new Locale(values[i].substring(0,left),
									values[i].substring(left+1));
						} else {
							locale = new Locale(values[i].substring(0,left),
									values[i].substring(left+1,right),
									values[i].substring(right+1));
						}
					}
				}
				
				// A locale whose string is exactly the US language ("en") is loaded with the root
				// locale Locale("") rather than its own.
				if (Locale.US.getLanguage().equals(locale.toString())) {
					properties = new ResourceProperties(
							"labels",
							"labels-local",new Locale(""));
				} else {
					properties = new ResourceProperties(
							"labels",
							"labels-local",locale);
				}
				instances.put(values[i], new Label(properties, locale));
			}
		}
	}
	
	public static Label getInstance() {
		return (Label) instances.get(defaultKey);
	}
	
	/**
	 * The lookup is exact and case-sensitive, so "EN_us" does not match "en_US" and gets the
	 * default instance.
	 */
	public static Label getInstance(String locale) {
		if (locale==null)
			return getInstance();
		
		Label label = (Label) instances.get(locale);
		return label!=null?label:getInstance();
	}
	
	private Label(ResourceProperties properties, Locale locale) {
		this.resources = properties;
		this.locale = locale;
	}
	
	public Locale getLocale() {
		return locale;
	}
	
	public String get(String key) {
		return resources.getPropertyOrSelf(key);
	}
	
	/**
	 * The compound key is tried first; e.g. get("save", "orderForm") reads "save/orderForm". If
	 * that is null or empty, it falls back to get("save").
	 */
	public String get(String key, String key2) {
		if (key2==null)
			return get(key);
		
		String value = resources.getProperty(
				key + separator + key2);
		if (value==null || value.length()==0)
			value = get(key);
		return value;
	}
	
	/**
	 * Changes the resources of this shared instance for every caller. A null key or value is
	 * ignored without notice.
	 */
	public void set(String key, String value) {
		if (key!=null && value!=null)
			resources.put(key, value);
	}
	
	/**
	 * The value comes before key2 in the parameter list. The entry is stored under "key/key2" when
	 * key2 is given.
	 */
	public void set(String key, String value, String key2) {
		if (key!=null && value!=null) {
			if (key2==null)
				resources.put(key, value);
			else
				resources.put(key + separator + key2, value);
		}
	}
	
	public void remove(String key) {
		remove(key, null);
	}
	
	/**
	 * A null key does nothing; a null key2 removes the plain key.
	 */
	public void remove(String key, String key2) {
		if (key!=null) {
			if (key2==null)
				resources.remove(key);
			else
				resources.remove(key + separator + key2);
		}
	}
	
	public String getEscaped(String key, String key2) {
		return StringUtil.escape(get(key, key2));
	}
	
	public String getEscaped(String key) {
		return StringUtil.escape(get(key));
	}
	
	public String getRaw(String key) {
		return key==null?null:resources.getProperty(key);
	}
	
	/**
	 * Unlike get(key, key2), an empty value under the compound key is returned as it is. Only a
	 * missing one falls back to getRaw(key).
	 */
	public String getRaw(String key, String key2) {
		if (key2==null) return getRaw(key);
		String value = resources.getProperty(key + separator + key2);
		return value==null?getRaw(key):value;
	}
	
	/**
	 * Iterates the locale keys of the registered instances. The backing map is a HashMap, so the
	 * order is unspecified.
	 */
	public static Iterator iterator() {
		return instances.keySet().iterator();
	}
	
	// XOR-decodes an obfuscated string literal
	private static String decrypt(String code) {
		char[] array = code.toCharArray();
		int i = 0;
		do {
			array[i] ^= (i%5==0?';':
				i%5==1?'\b':
					i%5==2?'%':
						i%5==3?'D':
							'=');
			i++;
		} while (i < array.length);
		return new String(array);
	}
}
