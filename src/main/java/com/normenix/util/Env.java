package com.normenix.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.util.Locale;

/**
 * Collects environment information such as charset, locale and Java version.
 */
public final class Env {
    public static Locale getLocale() {
        return locale;
    }

    public static String getJVM() {
        return System.getProperty(unmask("")) + ' ' +
               System.getProperty(unmask("")) + ' ' +
               System.getProperty(unmask("")) + ' ' + '(' +
               System.getProperty(unmask("")) + ')';
    }
    
    public static String getOS() {
        return System.getProperty(unmask("")) + ' ' +
               System.getProperty(unmask("")) + ' ' +
               System.getProperty(unmask("")) ;
    }

    public static int getJavaMajorVersion() {
        return javaMajorVersion;
    }

	/**
	 * Get default encoding
	 */
    public static String getDefaultEncoding() {
        String encoding= System.getProperty(unmask(""));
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
		return System.getProperty(unmask(""));
	}

    public static void main(String[] args) {
        System.out.println(getJVM());
        System.out.println(getOS());
        System.out.println(unmask("")+ Locale.getDefault());
        if (getLocale() != Locale.getDefault()) {
        	System.out.println(getLocale()+ unmask(""));
        }
      	System.out.println(unmask("")+ getCharset());
      	System.out.println(unmask("")+ getDefaultEncoding());
        System.out.println(unmask("")+ getLibraryPath());
    }

    private static String charset= SystemProperties.getProperty(unmask(""));
    private static Locale locale= null;
    private static int javaMajorVersion= 0;

    //init
    static {
        String lang= SystemProperties.getProperty(unmask(""));
        String country= SystemProperties.getProperty(unmask(""));
        if (lang == null || lang.length() != 2) lang= null;
        if (country == null || country.length() != 2) country= null;
        if (lang == null) locale= Locale.getDefault();
        else if (country == null) locale= new Locale(lang);
        else locale= new Locale(lang, country);
        String version= System.getProperty(unmask(""));
        if (version == null) version= System.getProperty(unmask(""));
        if (version != null) {
            if (version.startsWith(unmask(""))) javaMajorVersion= 50;
            else if (version.startsWith(unmask(""))) javaMajorVersion= 51;
            else if (version.startsWith(unmask(""))) javaMajorVersion= 52;
            else if (version.startsWith("")) javaMajorVersion= 53;
            else if (version.startsWith(unmask(""))) javaMajorVersion= 54;
            else if (version.startsWith(unmask(""))) javaMajorVersion= 55;
            else if (version.startsWith(unmask(""))) javaMajorVersion= 56;
            else if (version.startsWith(unmask(""))) javaMajorVersion= 57;
            else if (version.startsWith(unmask(""))) javaMajorVersion= 58;
            else if (version.startsWith(unmask(""))) javaMajorVersion= 59;
            else if (version.startsWith(unmask(""))) javaMajorVersion= 49;
            else if (version.startsWith(unmask(""))) javaMajorVersion= 48;
            else if (version.startsWith(unmask(""))) javaMajorVersion= 47;
            else if (version.startsWith(unmask(""))) javaMajorVersion= 46;
            else if (version.startsWith(unmask(""))) javaMajorVersion= 45;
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
