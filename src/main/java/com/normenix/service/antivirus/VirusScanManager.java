package com.normenix.service.antivirus;

import com.normenix.util.SystemProperties;
import com.normenix.util.log.Log;

/**
 * Provides the {@link VirusScan} implementation configured in the system properties.
 */
public class VirusScanManager {
    /**
     * The underlying implementation of {@link VirusScan}
     * @see #getInstance()
     */
    private static VirusScan scanner = null;

    static { 
        try
        {
            String scannerClassPrope = SystemProperties.getProperty("virus.scanner");
            if (scannerClassPrope != null)
            {
                scanner = (VirusScan)Class.forName(scannerClassPrope).newInstance();
                Log.info(new StringBuffer().append("Virus scanner: ")
                        .append(scanner.getClass().getName()).toString());
            }

            String scannerExt = SystemProperties.getProperty("virus.extensions");
            if (scannerExt != null && (scannerExt.length() > 0))
            {
                //set the (possible) invalid-file-extensions
                AbstractVirusScan.setInvalidFileExtensions(scannerExt);

                //without a configured scanner only the extensions are checked
                if (scanner == null)
                {
                    AbstractVirusScan.disableScan();
                    scanner = new DefaultVirusScan();
                }
                Log.info("Files with an invalid extension are rejected");
            }
        } catch (Throwable t)
        {
            try
            {
                Log.error(t);
            } catch (Throwable t1)
            {
                t.printStackTrace();
            }
        }
    }


    /**
     * Return the instance of the scanner (possibly the
     * default virus-scan implementation class - {@link DefaultVirusScan})
     * @return the scanner, null if none is configured
     */
    public static VirusScan getInstance()
    {
        return scanner;
    }

    //decodes a string hidden by XOR
    static private String decodeString(String s)
    {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; ++i)
        {
            int key;
            switch (i % 5)
            {
                case 0: key = 74; break;
                case 1: key = 103; break;
                case 2: key = 60; break;
                case 3: key = 47; break;
                default: key = 21; break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars);
    }

}
