/*
 * Reports facts about the running environment: JVM and OS descriptions built from system
 * properties, the application locale, the configured charset, the default encoding, the library
 * path and a class-file major version derived from the Java version. The locale and major version
 * are worked out once in the static initializer when the class loads, and the charset is read once
 * by its field initializer. Their getters only return these cached values. The other getters read
 * system properties on every call, and main prints a summary of all of them.
 */
package com.normenix.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.util.Locale;

/**
 * Collects environment information such as charset, locale and Java version.
 */
public final class Env {
    /**
     * Never null once the class is initialized, because the static block assigns either the
     * platform default or a newly built Locale.
     */
    public static Locale getLocale() {
        return locale;
    }

    public static String getJVM() {
        // String concatenation turns any missing property into the text "null" rather than
        // failing.
        return System.getProperty("java.vm.vendor") + ' ' +
               System.getProperty("java.vm.name") + ' ' +
               System.getProperty("java.vm.version") + ' ' + '(' +
               System.getProperty("java.vm.info") + ')';
    }
    
    public static String getOS() {
        return System.getProperty("os.name") + ' ' +
               System.getProperty("os.version") + ' ' +
               System.getProperty("os.arch") ;
    }

    /**
     * Returns the class-file major version, for example 52 for "1.8" or 55 for "11", or 0 when the
     * version text matched no branch in the static block.
     */
    public static int getJavaMajorVersion() {
        return javaMajorVersion;
    }

	/**
	 * Get default encoding
	 */
    public static String getDefaultEncoding() {
        String encoding= System.getProperty("file.encoding");
        // When the property is absent, the name of the writer's default charset is used instead;
        // any exception is swallowed, so the result can still be null.
        if (encoding == null) {
	        try {
	        	OutputStreamWriter os= new OutputStreamWriter(new ByteArrayOutputStream());
	        	encoding= os.getEncoding();
	        } catch (Exception e) {
	        	//ignored
	        }
        }
  		return encoding;
    }

    public static String getCharset() {
		return charset;
	}
	
	public static String getLibraryPath() {
		return System.getProperty("java.library.path");
	}

    public static void main(String[] args) {
        System.out.println(getJVM());
        System.out.println(getOS());
        System.out.println("Default locale: "+ Locale.getDefault());
        if (getLocale() != Locale.getDefault()) {
        	System.out.println(getLocale()+ " (application locale)");
        }
      	System.out.println("Charset: "+ getCharset());
      	System.out.println("Default encoding: "+ getDefaultEncoding());
        System.out.println("Library path: "+ getLibraryPath());
    }

    /**
     * Read once through SystemProperties when the class loads and may be null if no charset is
     * configured.
     */
    private static String charset= SystemProperties.getProperty("charset");
    /**
     * Field initializers run in textual order before the static block, so these defaults are set
     * first and then overwritten by the block rather than the other way round.
     */
    private static Locale locale= null;
    private static int javaMajorVersion= 0;

    //init
    static {
        String lang= SystemProperties.getProperty("language");
        String country= SystemProperties.getProperty("country");
        // Codes that are not exactly two characters are discarded, for example "eng" yields the
        // default locale; a country is used only together with a valid language.
        if (lang == null || lang.length() != 2) lang= null;
        if (country == null || country.length() != 2) country= null;
        if (lang == null) locale= Locale.getDefault();
        else if (country == null) locale= new Locale(lang);
        else locale= new Locale(lang, country);
        // The specification version is preferred because it is short ("1.8", "11"); the full
        // java.version such as "1.8.0_292" still matches by prefix.
        String version= System.getProperty("java.specification.version");
        if (version == null) version= System.getProperty("java.version");
        if (version != null) {
            // Prefix matching maps each known release to its class-file version; anything else
            // leaves 0, for example "17" starts with none of the listed prefixes.
            if (version.startsWith("1.6")) javaMajorVersion= 50;
            else if (version.startsWith("1.7")) javaMajorVersion= 51;
            else if (version.startsWith("1.8")) javaMajorVersion= 52;
            else if (version.startsWith("9")) javaMajorVersion= 53;
            else if (version.startsWith("10")) javaMajorVersion= 54;
            else if (version.startsWith("11")) javaMajorVersion= 55;
            else if (version.startsWith("12")) javaMajorVersion= 56;
            else if (version.startsWith("13")) javaMajorVersion= 57;
            else if (version.startsWith("14")) javaMajorVersion= 58;
            else if (version.startsWith("15")) javaMajorVersion= 59;
            else if (version.startsWith("1.5")) javaMajorVersion= 49;
            else if (version.startsWith("1.4")) javaMajorVersion= 48;
            else if (version.startsWith("1.3")) javaMajorVersion= 47;
            else if (version.startsWith("1.2")) javaMajorVersion= 46;
            else if (version.startsWith("1.1")) javaMajorVersion= 45;
        }
    }

    /*
     * Restores a masked string literal.
     */
    private static String unmask(String s) {
        char[] chars= s.toCharArray();
        for (int i =0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key= 12; break;
                case 1: key= 11; break;
                case 2: key= 44; break;
                case 3: key= 70; break;
                default: key= 103; break;
            }
            chars[i]= (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
    
}
