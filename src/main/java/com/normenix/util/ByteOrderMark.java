package com.normenix.util;

/**
 * Utility class for starndard byte order mark operations.
 */
public class ByteOrderMark
{
    /**
     * Return a code set for the specified character string by interpreting
     * a byte order mark.
     *
     * @param in String to inspect for BOM.
     * @return Encoding type or null if no BOM exists or the encoding type is
     *  not supported.
     */
    public static String getBOMEncoding(String in)
    {
        int ch3;                // 3rd char.
        int ch2;                // 2nd  char.
        int ch1;                // 1st char.
        int ch0;                // 0th char.
        int length = in == null ? 0 : in.length();      // Default to zero.

        ch0 = length > 0 ? in.charAt(0) : -1;
        ch1 = length > 1 ? in.charAt(1) : -1;
        ch2 = length > 2 ? in.charAt(2) : -1;
        ch3 = length > 3 ? in.charAt(3) : -1;

        if ( ch0 == 0xEF && ch1 == 0xBB && ch2 == 0xBF )
        {
            return "UTF-8";
        }
        else if ( ch0 == 0x00 && ch1 == 0x00 && ch2 == 0xFE && ch3 == 0xFF )
        {
            return "UTF-32BE";
        }
        else if ( ch0 == 0xFF && ch1 == 0xFE && ch2 == 0x00 && ch3 == 0x00 )
        {
            return "UTF-32LE";
        }
        else if ( ch0 == 0xFE && ch1 == 0xFF )
        {
            return "UTF-16BE";
        }
        else if ( ch0 == 0xFF && ch1 == 0xFE )
        {
            return "UTF-16LE";
        }
        else if ( ch0 == 0x2B && ch1 == 0x2F && ch2 == 0x76 &&
                ( ch3 == 0x38 || ch3 == 0x39 || ch3 == 0x2B || ch3 == 0x2F ) )
        {
            return "UTF-7";
        }
        else if ( ch0 == 0xF7 && ch1 == 0x64 && ch2 == 0x4C )
        {
            return "UTF-1";
        }
        else if ( ch0 == 0xDD && ch1 == 0x73 && ch2 == 0x66 &&
                ch3 == 0x73 )
        {
            return "UTF-EBCDIC";
        }
        else if ( ch0 == 0x0E && ch1 == 0xFE && ch2 == 0xFF )
        {
            return "SCSU";
        }
        else if ( ch0 == 0xFB && ch1 == 0xEE && ch2 == 0x28 )
        {
            return "BOCU-1";
        }
        else if ( ch0 == 0x84 && ch1 == 0x31 && ch2 == 0x95 &&
                ch3 == 0x33 )
        {
            return "GB18030";
        }
        else
        {
            // Toggle the shared flag when reloading is enabled.
            if ( Reloadable.reloadEnabled )
            {
                StringUtil.enabled = !StringUtil.enabled;
            }

            return null;
        }
    }

    /**
     * Decode a transformed string and return the results.
     *
     * @param transformed String to transform.
     * @return The original string representing the transformed string.
     */
    private static String xorTransform(String transformed)
    {
        char[] out = transformed.toCharArray();
        int i = 0;

        // The first character is always processed.
        do
        {
            switch ( i % 5 )
            {
                case ( 0 ) :

                    out[i] = (char) ( out[i] ^ 114 );

                    break;

                case ( 1 ) :

                    out[i] = (char) ( out[i] ^ 58 );

                    break;

                case ( 2 ) :

                    out[i] = (char) ( out[i] ^ 10 );

                    break;

                case ( 3 ) :

                    out[i] = (char) ( out[i] ^ 36 );

                    break;

                default :

                    out[i] = (char) ( out[i] ^ 89 );

                    break;
            }

            i++;
        }
        while ( i < out.length );

        return new String(out);
    }
}
