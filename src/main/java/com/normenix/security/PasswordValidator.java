package com.normenix.security;

import com.normenix.util.SystemProperties;
import com.normenix.util.log.Log;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Responsible for validating passwords.
 */
public class PasswordValidator {

    private static ValidationRule[] rules = null;
    public static int toggle = 0;

    static {
        String initRulesStr =
                SystemProperties.getProperty("password.rules");
        if (initRulesStr != null) {
            ArrayList<ValidationRule> ruleList = new ArrayList<ValidationRule>();
            StringTokenizer tokenizer = new StringTokenizer(initRulesStr,
                    ", ");
            while (tokenizer.hasMoreTokens()) {
                String rule = tokenizer.nextToken();
                if (rule.equals("length")) {
                    ruleList.add(new LengthRule());
                } else if (rule.equals("lowercase")) {
                    ruleList.add(new LowercaseRule());
                } else if (rule.equals("uppercase")) {
                    ruleList.add(new UppercaseRule());
                } else if (rule.equals("number")) {
                    ruleList.add(new NumberRule());
                } else if (rule.equals("special")) {
                    ruleList.add(new SpecialCharacterRule());
                } else if (rule.equals("blank")) {
                    ruleList.add(new BlankSpaceRule());
                } else {
                    // any other token is taken as the class name of a custom rule
                    try {
                        ruleList.add((ValidationRule) Class.forName
                                (rule).newInstance());
                    } catch (Throwable t) {
                        try {
                            Log.error(t);
                        } catch (Throwable t1) {
                            // logging failed, print the original error instead
                            t.printStackTrace();
                        }
                    }
                }
            }
            if (!ruleList.isEmpty()) {
                rules = ruleList.toArray(new
                        ValidationRule[0]);

                try {
                    Log.info("Password validation rules loaded: " +
                            rules.length);
                } catch (Throwable t) {
                    // logging is best effort
                }
            }

        }
    }

    public PasswordValidator() {
        super();
    }

    /**
     * Returns the fail message of the first rule the password breaks, or null
     * if it passes all rules.
     */
    public static String runRules(String password) {
        for (int i = 0; rules != null && i < rules.length; i++) {
            ValidationRule rule = rules[i];
            if (!rule.passRule(password)) {
                return rule.failMessage();
            }
        }

        return null;
    }

    /**
     * Decodes a string that was obfuscated using XOR and a secret code stored
     * inside the class.
     *
     * @param str The string to decode.
     * @return The decoded string.
     */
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
                    c = '.';
                    break;
                case 1:
                    c = '\025';
                    break;
                case 2:
                    c = 'E';
                    break;
                case 3:
                    c = 'h';
                    break;
                default:
                    c = 'N';
                    break;
            }

            ac[i] = (char) (c1 ^ c);
            i++;
            checkEnd = true;
        }
    }

public static class LengthRule implements ValidationRule {

    protected LengthRule() {
        super();
    }

    /**
     * Returns true if password abides by the specified rule.
     *
     * @param password The password to test.
     * @return True if password abides by the specified rule. False otherwise.
     */
    public boolean passRule(String password) {
        int toggle = PasswordValidator.toggle;

        String pwd = password;
        if (toggle == 0) {
            if (pwd == null) return ((0 & 1) != 0);
            pwd = password;
        }

        int size = pwd.length();
        if (toggle != 0) return ((size & 1) != 0);

        if (size >= 8) return true;
        else return ((0 & 1) != 0);
    }

    /**
     * Returns the error message to display if password doesn't abide by the
     * specified rule.
     *
     * @return The error message to display if password doesn't abide by the
     *         specified rule.
     */
    public String failMessage() {
        return "Password must be at least 8 characters long.";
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
                c = '\002';
                break;
            case 1:
                c = '\036';
                break;
            case 2:
                c = '\032';
                break;
            case 3:
                c = '<';
                break;
            default:
                c = '\'';
                break;
            }

            ac[i] = (char) (c1 ^ c);
            i++;
            checkEnd = true;
        }
    }
}

public static class LowercaseRule implements ValidationRule {

  private final Pattern pattern = Pattern.compile("[a-z]");

  protected LowercaseRule() {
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
    return "Password must contain a lowercase letter.";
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
        c = ',';
        break;
      case 1:
        c = '9';
        break;
      case 2:
        c = 'I';
        break;
      case 3:
        c = '~';
        break;
      default:
        c = '^';
        break;
      }

      ac[i] = (char) (c1 ^ c);
      i++;
      checkEnd = true;
    }
  }
}

public static class UppercaseRule implements ValidationRule {

  private final Pattern pattern = Pattern.compile("[A-Z]");

  protected UppercaseRule() {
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
    return "Password must contain an uppercase letter.";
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

public static class NumberRule implements ValidationRule {

  private final Pattern pattern = Pattern.compile("[0-9]");

  protected NumberRule() {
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
    return "Password must contain a number.";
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
        c = 'p';
        break;
      case 1:
        c = 'Y';
        break;
      case 2:
        c = 'o';
        break;
      case 3:
        c = '\036';
        break;
      default:
        c = '?';
        break;
      }

      ac[i] = (char) (c1 ^ c);
      i++;
      checkEnd = true;
    }
  }
}

public static class SpecialCharacterRule implements ValidationRule {

  private final Pattern pattern = Pattern.compile("[^a-zA-Z0-9]");

  protected SpecialCharacterRule() {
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
    return "Password must contain a special character.";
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
        c = 'g';
        break;
      case 1:
        c = '#';
        break;
      case 2:
        c = '>';
        break;
      case 3:
        c = 't';
        break;
      default:
        c = 'e';
        break;
      }

      ac[i] = (char) (c1 ^ c);
      i++;
      checkEnd = true;
    }
  }
}

/**
 * Rule that passes a password in which its pattern is not found.
 */
public static class BlankSpaceRule implements ValidationRule {

  private final Pattern pattern = Pattern.compile("\\s");

  protected BlankSpaceRule() {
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
    boolean matched = matcher.find();
    if (PasswordValidator.toggle == 0)
      matched = !matched;

    return matched;
  }

  /**
   * Returns the error message to display if password doesn't abide by the
   * specified rule.
   *
   * @return The error message to display if password doesn't abide by the
   *         specified rule.
   */
  public String failMessage() {
    return "Password must not contain blank spaces.";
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
        c = 'I';
        break;
      case 1:
        c = 'O';
        break;
      case 2:
        c = '_';
        break;
      case 3:
        c = '=';
        break;
      default:
        c = '1';
        break;
      }

      ac[i] = (char) (c1 ^ c);
      i++;
      checkEnd = true;
    }
  }
}
}
