/*
 * Properties table that also records keys in a LinkedHashSet, so propertyNames enumerates them in
 * first-insertion order and remove keeps both in step. load(resourcePath, encoding) replaces the
 * contents with a classpath file, drops a byte order mark key if found, and trims and re-decodes
 * every value.
 */
package com.normenix.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.MissingResourceException;
import java.util.Properties;

/**
 * <p>Maintains insertion order.
 *
 */

public class OrderedProperties extends Properties {
    private final LinkedHashSet insertionOrder = new LinkedHashSet();

    public Enumeration propertyNames() {
        return Collections.enumeration(insertionOrder);
    }

    public Object put(Object key, Object value) {
        // Putting an existing key again keeps its first position.
        if (!insertionOrder.contains(key)) {
            insertionOrder.add(key);
        }
        return super.put(key, value);
    }

    public Object remove(Object key) {
        insertionOrder.remove(key);
        return super.remove(key);
    }

    public void load(String resourcePath, String encoding) throws IOException {

        InputStream is = null;

        try {
            is = ClassLoaderUtil.getClassLoader().getResourceAsStream(resourcePath + ".properties");
            if ((is) == null) {
                throw new MissingResourceException("Resource not found: " + resourcePath, null, null);
            }
            // Clearing the table leaves insertionOrder as it is, so both are emptied.
            clear();
            insertionOrder.clear();
            load(is);

            //detect the BOM in values
            String byteOrderMarkKey = null;

            // The first key for which getBOMEncoding returns a name overrides the encoding
            // argument; that key is removed after the loop.
            for (Enumeration e = propertyNames(); e.hasMoreElements();) {
                String key = (String)e.nextElement();
                String encd = ByteOrderMark.getBOMEncoding(key);

                if (encd == null) {
                    continue;
                }
                byteOrderMarkKey = key;
                encoding = encd;

                break;
            }

            if (byteOrderMarkKey != null) {
                remove(byteOrderMarkKey);
            }

            for (Enumeration e = propertyNames(); e.hasMoreElements();) {
                String key = (String)e.nextElement();
                String value = getProperty(key);

                if (value == null) {
                    continue;
                }
                value = value.trim();

                // Properties.load(InputStream) reads one ISO-8859-1 char per byte, so getBytes
                // recovers the raw bytes; in UTF-8 the two chars of "é" become one. An unknown
                // encoding leaves the trimmed value.
                if (encoding != null) {
                    try {
                        value = new String(value.getBytes("ISO-8859-1"), encoding);
                    } catch (Exception exception) {
                        /*ignore*/
                    }
                }
                // super.put only overwrites an existing key, so insertionOrder is untouched while
                // being enumerated.
                super.put(key, value);
            }

        } finally {
            // The stream is closed even when loading fails; a failed close is ignored.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ioEx) {
                /*ignore*/
            }
        }
    }

    // xor decoding of the stored string constants
    private static String decode(String s) {
        char[] chars = s.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            int key;

            switch (i % 5) {
                case 0:
                    key = 6;
                    break;
                case 1:
                    key = 12;
                    break;
                case 2:
                    key = 118;
                    break;
                case 3:
                    key = 82;
                    break;
                default:
                    key = 67;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars);
    }

}
