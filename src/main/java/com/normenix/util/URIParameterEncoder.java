/*
 * Makes a string URL-safe by Base64-encoding its bytes and then URL-encoding the Base64 text.
 * decode reverses only the Base64 step, so it expects a value that is already URL-decoded.
 * Failures are swallowed: encode then URL-encodes the raw input, and decode returns its input
 * unchanged.
 */
package com.normenix.util;

public class URIParameterEncoder {
    public static String encode(String str, String encoding) {
        try {
            // A null encoding means the platform default charset.
            byte[] bytes = (encoding != null) ? str.getBytes(encoding) : str.getBytes();
            str = new String(Base64.encode(bytes));
        }
        catch (Exception ex) {
        }
        str = URLEncoder.encode(str);
        return str;
    }
    public static String decode(String str, String encoding) {
        try {
            // Base64 text is plain ASCII, so US-ASCII gives its bytes exactly.
            byte[] bytes = Base64.decode(str.getBytes("US-ASCII"));
            str = (encoding != null) ? new String(bytes, encoding) : new String(bytes);
        }
        catch (Exception e) {
        }
        return str;
    }

    private static String unmaskString(String str)
    {
        char charArray[] = str.toCharArray();
        for (int i = 0; i < charArray.length; i++)
        {
            switch (i % 5)
            {
            case 0: // '\0'
                charArray[i] ^= '\\';
                break;

            case 1: // '\001'
                charArray[i] ^= ';';
                break;

            case 2: // '\002'
                charArray[i] ^= '<';
                break;

            case 3: // '\003'
                charArray[i] ^= '+';
                break;

            default:
                charArray[i] ^= '\027';
                break;
            }
        }
        return new String(charArray);
    }

}
