/*
 * Supplies each thread with a number formatter for the locale from NumberFormater. When the
 * locale's formatter is a DecimalFormat, its pattern is replaced by one with digit grouping and up
 * to ten fraction digits, while the locale's own symbols are kept, so 1234567.5 prints as
 * 1,234,567.5 in an English locale and as 1.234.567,5 in a German one. Other formatter types keep
 * their locale defaults.
 */
package com.normenix.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;

class NumberFormatLocal extends ThreadLocal {
  
  protected Object initialValue() {
    
    NumberFormat retVal = NumberFormat.getNumberInstance(NumberFormater.getLocale());
    
    if (retVal instanceof DecimalFormat) {
      ((DecimalFormat)retVal).applyPattern("#,##0.##########");
    }
    
    return retVal;
    
  }
  
  // decodes a string by XOR-ing each character with a key chosen by its position
  private static String dpk(String passkey) {
    
    char[] charray = passkey.toCharArray();
    
    int len = charray.length;
    
    // The key repeats every five characters, and since XOR undoes itself, passing the result
    // through again gives back the input.
    for (int j = 0; j < len; j++) {
      
      switch (j % 5) {
        case 0: charray[j] = (char)((int)(charray[j] ^ 120)); break;
        case 1: charray[j] = (char)((int)(charray[j] ^ 46)); break;
        case 2: charray[j] = (char)((int)(charray[j] ^ 114)); break;
        case 3: charray[j] = (char)((int)(charray[j] ^ 91)); break;
        default: charray[j] = (char)((int)(charray[j] ^ 16)); break;
      }
      
    }
    
    return new String(charray);
    
  }
  
}
