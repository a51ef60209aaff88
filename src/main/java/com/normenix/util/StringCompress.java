/*
 * Compresses strings and byte arrays with Deflate at best compression and carries compressed
 * strings as Base64 text; the string methods convert with the platform default charset and
 * delegate to the byte-array methods, so decompress(String) reverses compress(String).
 */
package com.normenix.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

final public class StringCompress {
  private StringCompress() {
  }

  final static public byte[] compress(byte[] in) throws IOException {
    if (in == null || in.length == 0)
      return in;

    // The output stream starts sized to the input, and deflate fills the 1024-byte buffer chunk by
    // chunk, returning the byte count each time, until all finished input has been flushed.
    Deflater deflater = new Deflater();
    ByteArrayOutputStream out = new ByteArrayOutputStream(in.length);
    try {
      deflater.setLevel(Deflater.BEST_COMPRESSION);
      deflater.setInput(in);
      deflater.finish();

      byte[] buf = new byte[1024];
      while (!deflater.finished()) {
        out.write(buf, 0, deflater.deflate(buf));
      }
    } finally {
      out.close();
    }
    return out.toByteArray();
  }

  /**
   * null stays null, but an empty string gives an empty byte array and so returns null rather than
   * an empty string.
   */
  final static public String compress(String in) throws IOException {
    if (in == null)
      return in;

    byte[] data = compress(in.getBytes());
    return (data == null || data.length == 0) ? null : (new String(
        Base64.encode(data)));
  }

  final static public String decompress(String in) throws IOException {
    if (in == null)
      return in;

    // The Base64 text is decoded before inflating, and an empty result is reported as null.
    byte[] data = decompress(Base64.decode(in.getBytes()));
    return (data == null || data.length == 0) ? null : (new String(data));
  }

  /** Decompress data */
  final static public byte[] decompress(byte[] in) throws IOException {
    if (in == null || in.length == 0)
      return in;

    Inflater inflater = new Inflater();
    ByteArrayOutputStream out = new ByteArrayOutputStream(in.length);
    try {
      inflater.setInput(in);
      byte[] buf = new byte[1024];
      while (!inflater.finished()) {
        out.write(buf, 0, inflater.inflate(buf));
        // If the inflater stops short of the stream end because input ran out or a preset
        // dictionary is needed, further looping could not progress, so an EOFException ends it.
        if (!inflater.finished() && (inflater.needsInput() || inflater.needsDictionary()))
          throw new EOFException("Compressed data cut short or needing a dictionary");
      }
    } catch (DataFormatException e) {
    } finally {
      out.close();
    }
    return out.toByteArray();
  }

  /**
   * Prints the Base64 compressed sample, then the original and compressed lengths joined by a
   * colon.
   */
  public static void main(String[] args) throws Exception {
    String org = "This is a sample text to compress. This is a sample text to compress.";
    String out = compress(org);
    java.lang.System.out.println(out);
    java.lang.System.out.println(org.length() + ":"
        + ((out == null) ? 0 : out.length()));
  }

  private static String xorDecode(String xorstr) {
    char[] chars = xorstr.toCharArray();
    int len = chars.length;
    int i = 0;
    // strings longer than one char are checked for their end before each step
    boolean check = len > 1;
    while (true) {
      if (check) {
        if (i >= len)
          return new String(chars);
        check = false;
        continue;
      }
      chars[i] ^= (i % 5) == 0 ? 0x3f : (i % 5) == 1 ? 0x2b
          : (i % 5) == 2 ? 0x5e : (i % 5) == 3 ? 0x52 : 0x71;
      i++;
      check = true;
    }
  }
}
