/*
 * Wraps java.net.URLDecoder. decode returns null for null input and uses the platform-default
 * one-argument form for a null or empty charset. If the two-argument JDK method is missing at run
 * time (NoSuchMethodError), it falls back to decodeManually. decodeManually turns '+' into a space
 * and decodes each run of %xx escapes as one byte sequence in the charset, so multi-byte
 * characters stay intact.
 */
package com.normenix.util;

import java.io.UnsupportedEncodingException;

public class URLDecoder {
    private URLDecoder() {
    }

    public static String decode(String s) {
        return java.net.URLDecoder.decode(s);
    }

    public static String decode(String s, String enc) throws UnsupportedEncodingException {
        if (s == null) return null;
        if (enc == null || enc.length() == 0) return decode(s);
        try {
            return java.net.URLDecoder.decode(s, enc);
        }
        catch (NoSuchMethodError e) {
            return decodeManually(s, enc);
        }
    }

    private static String decodeManually(String s, String enc) throws UnsupportedEncodingException {
        boolean needToChange = false;
        StringBuffer buffer = new StringBuffer();
        int i = 0;
        char c;
        int limit = s.length();
        // An empty charset name is rejected here, before any decoding starts.
        if (enc.length() == 0) {
            throw new UnsupportedEncodingException("URLDecoder: empty string enc parameter");
        }
        for (;;)
        {
            if (i < limit) 
            {
                c = s.charAt(i);
                switch (c) {
                    case '+':
                        buffer.append(' ');
                        i++;
                        needToChange = true;
                        break;
                    case '%':
                        try {
                            // collect the bytes of a run of %xx escapes and convert them together
                            byte[] bytes = new byte[(limit - i) / 3];
                            int pos$ = 0;

                            // Each pass consumes one "%xx". The run ends at a character other than
                            // '%' or when fewer than three characters remain. For example,
                            // "%C3%A9x" collects C3 and A9 and stops at 'x', and in UTF-8 those
                            // two bytes form a single "é".
                            while (((i + 2) < limit) && (c == '%')) {
                                bytes[pos$++] = (byte)Integer.parseInt(s.substring(i + 1, i + 3), 16);
                                i += 3;
                                if (i < limit) 
                                {
                                    c = s.charAt(i);
                                }
                            }
                            // A '%' still current here has fewer than two characters after it, as
                            // in "a%4".
                            if ((i < limit) && (c == '%'))
                            {
                                throw new IllegalArgumentException("URLDecoder: Incomplete trailing escape (%) pattern");
                            }
                            buffer.append(new String(bytes, 0, pos$, enc));
                        } catch (NumberFormatException e) {
                            // Non-hex digits after '%' make parseInt fail, which is reported as
                            // IllegalArgumentException.
                            throw new IllegalArgumentException(new StringBuffer()
                                                               .append("URLDecoder: Illegal hex characters in escape (%) pattern - ")
                                                               .append(e.getMessage())
                                                               .toString());
                        }
                        needToChange = true;
                        break;
                    default:
                        buffer.append(c);
                        i++;
                        break;
                }
            }
            else break;
        }
        // When nothing was decoded, the original string instance is returned.
        return (needToChange ? buffer.toString() : s);
    }

    private static String unmaskString(String str)
    {
        char charArray[] = str.toCharArray();
        for (int i = 0; i < charArray.length; i++)
        {
            switch (i % 5)
            {
            case 0: // '\0'
                charArray[i] ^= '&';
                break;

            case 1: // '\001'
                charArray[i] ^= 't';
                break;

            case 2: // '\002'
                charArray[i] ^= 'F';
                break;

            case 3: // '\003'
                charArray[i] ^= '\177';
                break;

            default:
                charArray[i] ^= 's';
                break;
            }
        }
        return new String(charArray);
    }
}
