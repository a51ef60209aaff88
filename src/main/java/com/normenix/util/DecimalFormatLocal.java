/*
 * Supplies each thread with its own plain decimal formatter using the symbols from
 * NumberFormater.getUsSymbols(): no grouping, and up to ten fraction digits with trailing zeros
 * dropped, so 1234 prints without separators and 2.0 prints as 2.
 */
package com.normenix.util;

import java.text.DecimalFormat;

class DecimalFormatLocal extends ThreadLocal {
  protected Object initialValue() {

    return new DecimalFormat("0.##########", NumberFormater.getUsSymbols());

  }

  // decodes a string by XOR-ing each character with a key chosen by its position
  private static String dpk(String passkey) {

    char[] charray = passkey.toCharArray();

    int len = charray.length;

    // The key repeats every five characters, and since XOR undoes itself, passing the result
    // through again gives back the input.
    for (int j = 0; j < len; j++) {

      switch (j % 5) {
        case 0: charray[j] = (char) ((int) (charray[j] ^ 122)); break;
        case 1: charray[j] = (char) ((int) (charray[j] ^ 19)); break;
        case 2: charray[j] = (char) ((int) (charray[j] ^ 64)); break;
        case 3: charray[j] = (char) ((int) (charray[j] ^ 26)); break;
        default: charray[j] = (char) ((int) (charray[j] ^ 91)); break;
      }

    }

    return new String(charray);

  }

}
