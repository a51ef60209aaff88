/*
 * Builds, once at class load, a map from locale keys such as "en" or "de_DE" to message bundles
 * loaded from the "messages" resources, and answers lookups from it. The static block registers a
 * bundle under the default locale's key, then adds one for each entry of Language.getList() not
 * yet present. get(name) reads the bundle under currentLocale, and get(name, id) reads the bundle
 * under id, falling back to the current one.
 */
package com.normenix.util;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * class for international messageCode headers
 *
 */

public class MessageCode {
    private static HashMap bundlesByLocale = null;
    private static String currentLocale = null;

    static {
        bundlesByLocale = new HashMap(Language.getSize());
        // Loaded for the JVM default locale before the checks below settle which key it is stored
        // under.
        ResourceProperties properties = new ResourceProperties("messages");
        Locale locale = Locale.getDefault();

        try {
            ClassLoader classLoader = ClassLoaderUtil.getClassLoader();
            // The language-only file is tried first, then language plus country; if neither is on
            // the classpath the key falls back to US.
            URL url = classLoader.getResource("messages_" + locale.getLanguage() + ".properties");
            if (url == null) {
                url = classLoader.getResource("messages_" + locale.getLanguage() + "_" + locale.getCountry() + ".properties");
            }
            if (url == null) {
                locale = Locale.US;
            }
        } catch (Exception e) {
            //
        }

        // Example: Locale.GERMANY with a matching file gives "de_DE"; the US fallback gives just
        // "en", since the country is appended only for non-US locales.
        currentLocale = locale.getLanguage();
        if (!locale.equals(Locale.US)) {
            currentLocale += "_" + locale.getCountry();
        }
        bundlesByLocale.put(currentLocale, properties);

        Field languages = Language.getList();

        if (languages != null &&
            !languages.isEmpty()) {
            String[] values = languages.getValue();

            for (int i = 0; i < values.length; i++) {
                String lcl = values[i];

                if (!bundlesByLocale.containsKey(lcl)) {
                    Locale lc = null;
                    boolean usLocaleFlag = lcl.equals(Locale.US.toString());

                    // When the list holds "en_US" and the current key is the bare "en", the loaded
                    // bundle is moved to "en_US" and made current instead of being loaded again.
                    if (usLocaleFlag) {
                        if (currentLocale.equals(Locale.US.getLanguage())) {
                            bundlesByLocale.put(lcl, bundlesByLocale.remove(currentLocale));
                            currentLocale = lcl;

                            continue;
                        }
                    }

                    int index = (usLocaleFlag) ? lcl.indexOf('_') : lcl.indexOf('_');

                    // Example: "de_CH_x" gives language de, country CH, variant x; "de_CH" gives
                    // language and country; no underscore means a language alone.
                    if (index != -1) {
                        if (lcl.indexOf('_', index + 1) != -1) {
                            lc = new Locale(lcl.substring(0, index), lcl.substring(index + 1, lcl.indexOf('_', index + 1)),
                                            lcl.substring(lcl.indexOf('_', index + 1) + 1));
                        } else {
                            lc = new Locale(lcl.substring(0, index), lcl.substring(index + 1));
                        }
                    } else {
                        // A bare "en" builds a Locale with an empty language instead of English.
                        if (Locale.US.getLanguage().equals(lcl)) {
                            lc = new Locale("");
                        } else {
                            lc = new Locale(lcl);
                        }
                    }
                    ResourceProperties then = new ResourceProperties("messages", null, lc);

                    bundlesByLocale.put(lcl, then);
                }
            }
        }
    }

    private MessageCode() {
    }

    public static String get(String name) {
        return ((ResourceProperties)bundlesByLocale.get(currentLocale)).getPropertyOrSelf(name);
    }
    /**
     * A null id, or one with no bundle, falls back to the current locale.
     */
    public static String get(String name, String id) {
        if (id==null)
            return get(name);
        ResourceProperties ppp = (ResourceProperties)bundlesByLocale.get(id);
        if (ppp!=null)
                return ppp.getPropertyOrSelf(name);
        return get(name);
    }

    /**
     * Keys come in HashMap order, which is unspecified.
     */
    public static Iterator iterator() {
        return bundlesByLocale.keySet().iterator();
    }

    // xor decoding of the stored string constants
    private static String decode(String s) {
        // Each char is XORed with a key picked by its position modulo 5, so applying this twice
        // returns the input.
        char[] chars = s.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            int key;

            switch (i % 5) {
                case 0:
                    key = 64;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 46;
                    break;
                case 3:
                    key = 84;
                    break;
                default:
                    key = 71;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars);
    }
}
