package com.normenix.util;

import java.io.IOException;

/**
 * A standard class for Base64ing values.  This class can encode and
 * decode Base64'd values.
 */
public final class Base64
{
    private static final byte[] alphabet =
    {
        65,  66,  67,  68,  69,  70,  71,  72,   // A-H(0-7)
        73,  74,  75,  76,  77,  78,  79,  80,   // I-P(8-15)
        81,  82,  83,  84,  85,  86,  87,  88,   // Q-X(16-23)
        89,  90,  97,  98,  99,  100, 101, 102,  // Y-Z a-f(24-31)
        103, 104, 105, 106, 107, 108, 109, 110,  // g-n(32-39)
        111, 112, 113, 114, 115, 116, 117, 118,  // o-v(40-47)
        119, 120, 121, 122, 48,  49,  50,  51,   // w-z 0-3(48-55)
        52,  53,  54,  55,  56,  57,  43,  47    // 4-9 + /(56-63)
    };

    private static byte[] decodeTable = new byte[128];

    static
    {
        for ( int i = 0; i < alphabet.length; i++ )
        {
            decodeTable[ alphabet[i] ] = (byte) i;
        }
    }

    /**
     * Private constructor to prevent instantiation.
     */
    private Base64()
    {
    }

    /**
     * This method will base64 encode a byte array.  The encoded byte
     * array is padded with '=' to a multiple of four bytes.
     *
     * @param in Byte array to be base64'ed.
     * @return Base64'ed byte array, or the original byte array if it is
     *  null or of zero length.
     */
    public static final byte[] encode(byte[] in) throws IOException
    {
        // If the input array is null or of zero length, there is nothing
        // to do.
        if ( in == null || in.length == 0 )
        {
            return in;
        }

        byte[] ascii = new byte[ (in.length + 2) / 3 * 4];
        int ct = 0;
        int ctx = 0;

        for ( ; ctx < in.length - 2; ctx += 3 )
        {
            ascii[ct++] = alphabet[(in[ctx] >>> 2) & 0x3F];
            ascii[ct++] = alphabet[(in[ctx+1] >>> 4) & 0xF
                | ((in[ctx] << 4) & 0x3F)];
            ascii[ct++] = alphabet[(in[ctx+2] >>> 6) & 0x3
                | ((in[ctx+1] << 2) & 0x3F)];
            ascii[ct++] = alphabet[in[ctx+2] & 0x3F];
        }

        if ( ctx < in.length )
        {
            ascii[ct++] = alphabet[(in[ctx] >>> 2) & 0x3F];

            if ( ctx < in.length - 1 )
            {
                ascii[ct++] = alphabet[
                    (in[ctx+1] >>> 4) & 0xF | ((in[ctx] << 4) & 0x3F)];
                ascii[ct++] = alphabet[(in[ctx+1] << 2) & 0x3F];
            }
            else
            {
                ascii[ct++] = alphabet[(in[ctx] << 4) & 0x3F];
            }
        }

        while ( ct < ascii.length )
        {
            ascii[ct] = '=';
            ct++;
        }

        return ascii;
    }

    /**
     * This method will base64 decode a byte array.  The contents of the
     * input array are overwritten while decoding.
     *
     * @param in Base64'ed byte array to be decoded.
     * @return Decoded byte array, or the original byte array if it is
     *  null or of zero length.
     */
    public static final byte[] decode(byte[] in) throws IOException
    {
        // If the input array is null or of zero length, there is nothing
        // to do.
        if ( in == null || in.length == 0 )
        {
            return in;
        }

        int count = in.length;

        while ( in[count - 1] == '=' )
        {
            count--;
        }

        byte[] out = new byte[count - in.length / 4];

        // Translate the encoded characters in place into their 6 bit values.
        for ( int i = 0; i < in.length; i++ )
        {
            in[i] = decodeTable[in[i]];
        }

        int in_idx = 0;
        int out_idx = 0;

        for ( ; out_idx < out.length - 2; out_idx += 3 )
        {
            out[out_idx] = (byte) (((in[in_idx] << 2) & 0xFF)
                | ((in[in_idx+1] >>> 4) & 0x3));
            out[out_idx+1] = (byte) (((in[in_idx+1] << 4) & 0xFF)
                | ((in[in_idx+2] >>> 2) & 0xF));
            out[out_idx+2] = (byte) (((in[in_idx+2] << 6) & 0xFF)
                | (in[in_idx+3] & 0x3F));
            in_idx += 4;
        }

        if ( out_idx < out.length )
        {
            out[out_idx] = (byte) (((in[in_idx] << 2) & 0xFF)
                | ((in[in_idx+1] >>> 4) & 0x3));
        }
        out_idx++;

        if ( out_idx < out.length )
        {
            out[out_idx] = (byte) (((in[in_idx+1] << 4) & 0xFF)
                | ((in[in_idx+2] >>> 2) & 0xF));
        }

        return out;
   }
}
