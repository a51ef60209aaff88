/*
 * Builds the version string once, when the class loads, and main prints it. It first asks the
 * package of this class for its implementation version. If there is none, it reads the
 * Implementation-Version attribute from a manifest file or from a jar located relative to
 * normenix.properties. Any exception during the lookup is swallowed, and a fixed default fills in
 * whatever was not found.
 */
package com.normenix;

import com.normenix.util.ResourceFile;

import java.io.File;
import java.io.FileInputStream;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

public final class VersionUID {

    /**
     * Non-null after class loading and always begins with "Version ".
     */
    public static String version;
    public static boolean skipChecks;

    /**
     * Class whose package supplies the implementation version.
     */
    static Class cachedClass;

    static {
        version = null;
        try {
            Class<?> clazz = cachedClass;
            if (clazz == null) {
                clazz = loadClassOrFail("com.normenix.VersionUID");
                cachedClass = clazz;
            }

            // The package reports null here when no manifest supplies a version for it, which
            // sends control to the file-based fallback.
            String implVersion = clazz.getPackage().getImplementationVersion();
            if (implVersion != null) {
                version = new StringBuffer().append("Version ").append(implVersion).toString();
            } else {
                // No package version: fall back to a manifest found next to the classes.
                FileInputStream is = null;
                try {
                    Manifest manifest = null;
                    // This is the directory two levels above normenix.properties; both fallback
                    // paths resolve from it.
                    String rootFolder =
                            ResourceFile.getFile("normenix.properties").getParentFile().getParent();
                    File f = new File(rootFolder, "../META-INF/MANIFEST.MF");
                    if (f.exists()) {
                        is = new FileInputStream(f);
                        manifest = new Manifest(is);
                    } else {
                        // The jar is tried only when the loose manifest file does not exist.
                        f = new File(rootFolder, "lib/normenix.jar");
                        if (f.exists()) {
                            is = new FileInputStream(f);
                            manifest = (new JarInputStream(is)).getManifest();
                        }
                    }

                    if (manifest != null) {
                        String manifestVersion =
                                manifest.getMainAttributes().getValue("Implementation-Version");
                        if (manifestVersion != null) {
                            version = new StringBuffer().append("Version ").append(manifestVersion)
                                    .toString();
                        }
                    }
                } finally {
                    // At most one stream is opened on any path; a failure in close is caught by
                    // the outer handler, which leaves version to the default.
                    if (is != null) {
                        is.close();
                    }
                }
            }
        } catch (Exception ex) {
            // version stays unset; a default is applied below.
        }

        if (version == null) {
            version = "Version 1.0";
        }
    }

    public static void main(String[] args) {
        System.out.println(version);
    }

    static Class loadClassOrFail(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // Rethrows as an unchecked error that keeps the original exception as its cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    private static String unscramble(String text) {
        final char map[] = new char[] {0x60, 0x0B, 0x18, 0x4F, 0x1B};
        char data[] = text.toCharArray();
        final int length = data.length;
        int i = 0;
        // Each character is XORed with the key entry at index i modulo 5, so the key repeats every
        // five characters.
        do {
            data[i] ^= map[i % map.length];
            i++;
        } while (i < length);
        return new String(data);
    }

}
