package com.normenix.security;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PasswordValidator$UppercaseRule implements ValidationRule {

  private final Pattern pattern = Pattern.compile(xorDecode(""));

  protected PasswordValidator$UppercaseRule() {
    super();
  }

  /**
   * Returns true if password abides by the specified rule.
   *
   * @param password The password to test.
   * @return True if password abides by the specified rule. False otherwise.
   */
  public boolean passRule(String password) {
    Matcher matcher = pattern.matcher(password);
    return matcher.find();
  }

  /**
   * Returns the error message to display if password doesn't abide by the
   * specified rule.
   *
   * @return The error message to display if password doesn't abide by the
   *         specified rule.
   */
  public String failMessage() {
    return xorDecode("");
  }

  private static String xorDecode(String str) {
    int i = 0;
    char c = ' ';
    char[] ac = str.toCharArray();
    int k = ac.length;
    // strings of at most one character are decoded before the end check
    boolean checkEnd = k > 1;

    while (true) {
      if (checkEnd && i >= k) return new String(ac);
      char c1 = ac[i];

      switch (i % 5) {
      case 0:
        c = '/';
        break;
      case 1:
        c = '\\';
        break;
      case 2:
        c = '<';
        break;
      case 3:
        c = '8';
        break;
      default:
        c = 'a';
        break;
      }

      ac[i] = (char) (c1 ^ c);
      i++;
      checkEnd = true;
    }
  }
}
