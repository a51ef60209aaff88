/*
 * Looks up classpath resources through ClassLoaderUtil's loader; getPath URL-decodes the
 * resource's file part, returning null when the lookup fails, and getFile wraps that path.
 */
package com.normenix.util;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;

public class ResourceFile {

    public static URL getURL(String name) {
        return ClassLoaderUtil.getClassLoader().getResource(name);
    }

    public static String getPath(String name) {
        try {
            return URLDecoder.decode(ClassLoaderUtil.getClassLoader().getResource(name).getFile());
        } catch (Exception e) {
            return null;
        }
    }

    public static File getFile(String name) {
        String path = getPath(name);

        return path != null ? new File(path) : null;
    }

}
