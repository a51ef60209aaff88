package com.normenix.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Utility class for loading properties which supports BOM for UTF-* encodings
 * as well as the java.util.Properties.load(InputStream) does
 * for the strict US-ASCII encoding of <code>*.properties</code> files.
 */

public class PropertyLoader {

    public static ResourceBundle getBundle(String baseName) {
        ResourceBundle messages = ResourceBundle.getBundle(baseName);

        return messages;
    }

    public static ResourceBundle getBundle(String baseName, Locale locale) {
        ResourceBundle messages = null;

        if (locale == null) {
            messages = ResourceBundle.getBundle(baseName);
        } else {
            messages = ResourceBundle.getBundle(baseName, locale);
        }
        return messages;
    }

    public static Properties getProperties(String baseName) {
        return getProperties(baseName, null, null);
    }

    public static Properties getProperties(String baseName, String encoding) {
        return getProperties(baseName, null, encoding);
    }

    public static Properties getProperties(String baseName, Locale locale) {
        return getProperties(baseName, locale, null);
    }

    /**
     * Loads up the properties of the <code>*.properties</code> bundle.
     * A BOM key found in the bundle overrides the given encoding.
     *
     * @param baseName the name of the bundle
     * @param locale the locale identifier which defines which locale the properties to
     * be loaded, if null that the properties are for the default JVM locale
     * @param encoding the encoding of the values, may be null
     * @return Properties
     */
    public static Properties getProperties(String baseName, Locale locale, String encoding) {
        ResourceBundle messages = getBundle(baseName, locale);
        String byteOrderMarkKey = null;
        Properties properties = new Properties();

        for (Enumeration keys = messages.getKeys(); keys.hasMoreElements();) {
            String key = (String)keys.nextElement();
            String encd = ByteOrderMark.getBOMEncoding(key);

            if (encd == null) {
                continue;
            }
            byteOrderMarkKey = key;
            encoding = encd;

            break;
        }

        for (Enumeration keys = messages.getKeys(); keys.hasMoreElements();) {
            String key = (String)keys.nextElement();
            String value = null;

            if (byteOrderMarkKey != null &&
                byteOrderMarkKey.equals(key) ) {
                continue;
            }
            value = messages.getString(key).trim();

            if (encoding != null) {
                try {
                    value = new String(value.getBytes("ISO-8859-1"), encoding);
                } catch (Exception exception) {
                    /*ignore*/
                }
            }
            properties.setProperty(key, value);
        }

        try {
            //flush the bundle cache held in a static field of the bundle's superclass
            Class referencedClass = messages.getClass();
            java.lang.reflect.Field cacheList = referencedClass.getSuperclass().getDeclaredField("cacheList");

            cacheList.setAccessible(true);

            Map cacheMap = (Map)cacheList.get(null);

            cacheMap.clear();//flush all locales

            cacheList.setAccessible(false);
        } catch (Throwable e) {
            if (locale != null ||
                encoding != null) {
                return properties;
            }

            InputStream is = null;

            try {
                is = ClassLoaderUtil.getClassLoader().getResourceAsStream(baseName + ".properties");
                if (is == null) // only a file of a locale: the bundle's values stay
                    return properties;
                properties.clear();
                properties.load(is);

                for (Enumeration en = properties.propertyNames(); en.hasMoreElements();) {
                    String key = (String)en.nextElement();
                    String value = properties.getProperty(key);

                    if (value == null) {
                        continue;
                    }
                    properties.setProperty(key, value.trim());
                }
            } catch (IOException e1) {
                /*ignore*/
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e1) {
                    /*ignore*/
                }
            }
        }
        return properties;
    }

    /**
     * Test method
     *
     * @param args no params required
     * @throws Exception when things goes wrong
     */
    public static void main(String[] args) throws Exception {
        Properties p;

        p = PropertyLoader.getProperties("normenix");

        for (Enumeration e = p.propertyNames(); e.hasMoreElements();) {
            String key = (String)e.nextElement();
            String value = p.getProperty(key);

            System.out.println(key + "=" + value);
        }

        Thread.sleep(20000);
        System.out.println("Reloading the properties");

        p = PropertyLoader.getProperties("normenix");

        for (Enumeration e = p.propertyNames(); e.hasMoreElements();) {
            String key = (String)e.nextElement();
            String value = p.getProperty(key);

            System.out.println(key + "=" + value);
        }
    }

    // xor decoding of the stored string constants
    private static String decode(String s) {
        char[] chars = s.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            int key;

            switch (i % 5) {
                case 0:
                    key = 121;
                    break;
                case 1:
                    key = 15;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 80;
                    break;
                default:
                    key = 5;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars);
    }

}
