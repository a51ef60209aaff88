/*
 * Wraps java.net.URLEncoder in the same way as URLDecoder. encode returns null for null input,
 * uses the one-argument form for a null or empty charset, and falls back to encodeManually when
 * the two-argument method is missing. encodeManually keeps letters, digits and "-_.*" as they are
 * and turns a space into '+'. It writes every other character through a writer in the charset and
 * emits each resulting byte as %XX.
 */
package com.normenix.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.BitSet;

public class URLEncoder {

    /**
     * Bits are indexed by char code; only codes up to 255 are ever set, so any higher character
     * reads false and gets encoded.
     */
    static BitSet safeChars = new BitSet(256);
    static final int SPACE = 32;

    static {
        // alphabetic
        for (int i = 'a'; i <= 'z'; i++) safeChars.set(i);
        for (int i = 'A'; i <= 'Z'; i++) safeChars.set(i);
        // decimal
        for (int i = '0'; i <= '9'; i++) safeChars.set(i);
        // extra
        safeChars.set(SPACE);
        safeChars.set('-');
        safeChars.set('_');
        safeChars.set('.');
        safeChars.set('*');
    }

    private URLEncoder() {
    }

    public static String encode(String str) {
        return java.net.URLEncoder.encode(str);
    }

    public static String encode(String str, String enc)
        throws UnsupportedEncodingException
    {
        if (str == null) return null;
        if (enc == null || enc.length() == 0) return encode(str);
        try {
            return java.net.URLEncoder.encode(str, enc);

        }
        catch (NoSuchMethodError e) {
             return encodeManually(str, enc);
        }
    }


    private static String encodeManually(String str, String enc)
        throws UnsupportedEncodingException
    {
        boolean needToChange = false;
        StringBuffer buf = new StringBuffer(str.length());
        final int bufSize = 10;
        ByteArrayOutputStream out = new ByteArrayOutputStream(bufSize);
        // The writer is created before the loop, so an unsupported charset throws before any
        // output is built.
        OutputStreamWriter writer = new OutputStreamWriter(out, enc);

        boolean wroteUnencodedChar = false;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (safeChars.get(c)) {
                if (c == SPACE) {
                    c = '+';
                    needToChange = true;
                }
                buf.append(c);
                wroteUnencodedChar = true;
                continue;
            }
            try {
                if (wroteUnencodedChar) {
                    writer = new OutputStreamWriter(out, enc);
                    wroteUnencodedChar = false;
                }
                writer.write(c);
                // a high surrogate is written together with the low surrogate that follows it
                if (c >= 0xD800 && c <= 0xDBFF && i + 1 < str.length()) {
                    char next = str.charAt(i + 1);
                    if ((next >= 0xDC00) && (next <= 0xDFFF)) {
                        writer.write(next);
                        ++i;
                    }
                }
                // Flushing moves the encoded bytes into out so that toByteArray sees them.
                writer.flush();
            }
            catch (IOException e) {
                // A character that fails to encode is dropped from the output.
                out.reset();
                continue;
            }

            byte[] ba = out.toByteArray();
            for (int j = 0; j < ba.length; j++) {
                buf.append('%');
                // The byte is signed, so the mask is needed: 0xE9 is -23, >> 4 gives -2, and & 0xF
                // gives 14, which is 'e'; the low nibble 9 completes "%E9".
                char ch = Character.forDigit((ba[j] >> 4) & 0xF, 16);
                // upper-case hex digits
                if (Character.isLetter(ch)) ch -= 32;
                buf.append(ch);
                ch = Character.forDigit(ba[j] & 0xF, 16);
                if (Character.isLetter(ch)) ch -= 32;
                buf.append(ch);
            }
            // The stream is reset so the next character's bytes start from empty.
            out.reset();
            needToChange = true;
        }
        // When nothing changed, the original string instance is returned.
        return (needToChange ? buf.toString() : str);
    }
}
