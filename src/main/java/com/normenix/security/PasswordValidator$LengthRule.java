package com.normenix.security;

public class PasswordValidator$LengthRule implements ValidationRule {

    protected PasswordValidator$LengthRule() {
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
