package com.normenix.util;

/**
 * Character set constants.
 */
public interface CharSets
{
    public static final String ISO_8859_1 = "ISO-8859-1";

    public static final String UTF_8 = "UTF-8";

    public static final String UTF_16LE = "UTF-16LE";

    /** Byte array to represent the two bytes for little ending byte order. */
    public static final byte[] BOM_16LE = new byte[] { (byte) 0xff, (byte) 0xfe };
}
