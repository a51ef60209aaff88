package com.normenix.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;

/**
 * Class for application resource access.
 *
 */

public class ResourceProperties {

    private Properties properties;

    public ResourceProperties(String name) {
        this(name, null);
    }

    public ResourceProperties(String name1, String name2) {
        this(name1, name2, null);
    }

    public ResourceProperties(String name1, String name2, Locale locale) {
        try {
            properties = PropertyLoader.getProperties(name1, locale, Env.getCharset());

            if (name2 == null) {
                return;
            }
            Properties properties2 = PropertyLoader.getProperties(name2, Env.getCharset());

            if (properties == null ||
                properties2 == null ||
                properties2.isEmpty()) {
                return;
            }
            properties.putAll(properties2);
        } catch (MissingResourceException e) {
            /*ignore*/
        }

    }

    /**
     * Returns the property for the name, or the name itself when no non-empty property exists.
     *
     * @param name the property name
     * @return the property, the name, or null if the name or the properties are null
     */
    public String getPropertyOrSelf(String name) {
        if (properties == null ||
            name == null) {
            return null;
        }
        String property = properties.getProperty(name);

        if (property == null ||
            property.length() == 0) {
            return name;
        }
        return property;
    }

    public String getProperty(String name) {
        if (properties == null ||
            name == null) {
            return null;
        }
        return properties.getProperty(name);
    }

    public void remove(String key) {
        properties.remove(key);
    }

    public void put(String key, String property) {
        properties.put(key, property);
    }

}
