/*
 * Escapes text for ASCII-only output. Characters up to 127 pass through unchanged; every other
 * character becomes a backslash-u escape of its hexadecimal code point. A surrogate pair is first
 * combined into a single supplementary code point, which then gets one escape.
 */
package com.normenix.util;

public class UnicodeEncoder {
  
  /**
   * Static, so it is shared by all calls; it holds the first half of a surrogate pair until the
   * second half arrives.
   */
  private static StringBuffer surrogateBuffer = new StringBuffer(2);

  private static final char HIGH_SURROGATE_MIN = '\uD800';
  private static final char HIGH_SURROGATE_MAX = '\uDBFF';
  private static final char LOW_SURROGATE_MIN = '\uDC00';
  private static final char LOW_SURROGATE_MAX = '\uDFFF';
  private static final int SUPPLEMENTARY_OFFSET = 65536;
  
  public static String encode(String value) {
    StringBuffer retVal = new StringBuffer();
    
    char[] charray = value.toCharArray();
    for (int i = 0; i < charray.length; i++) {
      int ch = charray[i];
    
      if (ch <= 127) {
        retVal.append(charray[i]);
      }
      else {
        if (isLowSurrogate(charray[i]) || isHighSurrogate(charray[i])) {
          // collect both halves of a surrogate pair before encoding them as one code point
          surrogateBuffer.append(charray[i]);
        }
        if (surrogateBuffer.length() == 2) {
          ch = toCodePoint(surrogateBuffer.charAt(0), surrogateBuffer.charAt(1));
          surrogateBuffer.setLength(0);
        }
      
        // While one half of a pair is still buffered nothing is written, so a complete pair
        // produces exactly one escape.
        if (surrogateBuffer.length() == 0) {
          retVal.append(encode(ch));
        }
      }
    }
    
    return retVal.toString();
  }
  
  public static String encode(int ch) {
    StringBuffer  retVal = new StringBuffer(10);
    
    retVal.append(Integer.toHexString(ch));
    while (retVal.length() < 4) {
      retVal.insert(0, '0');
    }
    retVal.insert(0, 'u');
    retVal.insert(0, '\\');
    
    return retVal.toString();
  }
  
  private static boolean isHighSurrogate(char ch) {
    return (ch >= HIGH_SURROGATE_MIN && ch <= HIGH_SURROGATE_MAX);
  }
  
  private static boolean isLowSurrogate(char ch) {
    return (ch >= LOW_SURROGATE_MIN && ch <= LOW_SURROGATE_MAX);
  }
  
  private static int toCodePoint(char high, char low) {
    // Example: high D83D and low DE00 give (0x3D << 10) + 0x200 + 0x10000 = 0x1F600.
    return ((high - HIGH_SURROGATE_MIN) << 10) + (low - LOW_SURROGATE_MIN) + SUPPLEMENTARY_OFFSET;
  }
  
}
