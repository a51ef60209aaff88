package com.normenix.security;

import com.normenix.util.SystemProperties;
import com.normenix.util.log.Log;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Responsible for validating passwords.
 */
public class PasswordValidator {

    private static ValidationRule[] rules = null;
    public static int toggle = 0;

    static {
        String initRulesStr =
                SystemProperties.getProperty(xorDecode(""));
        if (initRulesStr != null) {
            ArrayList<ValidationRule> hackRules = new ArrayList<ValidationRule>();
            StringTokenizer tokenizer = new StringTokenizer(initRulesStr,
                    xorDecode(""));
            while (tokenizer.hasMoreTokens()) {
                String rule = tokenizer.nextToken();
                if (rule.equals(xorDecode(""))) {
                    hackRules.add(new PasswordValidator$LengthRule());
                } else if (rule.equals(xorDecode(""))) {
                    hackRules.add(new PasswordValidator$LowercaseRule());
                } else if (rule.equals(xorDecode(""))) {
                    hackRules.add(new PasswordValidator$UppercaseRule());
                } else if (rule.equals(xorDecode(""))) {
                    hackRules.add(new PasswordValidator$NumberRule());
                } else if (rule.equals(xorDecode(""))) {
                    hackRules.add(new PasswordValidator$SpecialCharacterRule());
                } else if (rule.equals(xorDecode(""))) {
                    hackRules.add(new PasswordValidator$BlankSpaceRule());
                } else {
                    // any other token is taken as the class name of a custom rule
                    try {
                        hackRules.add((ValidationRule) Class.forName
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
            if (!hackRules.isEmpty()) {
                rules = (ValidationRule[]) hackRules.toArray(new
                        ValidationRule[0]);

                try {
                    Log.info(xorDecode("") +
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
}
