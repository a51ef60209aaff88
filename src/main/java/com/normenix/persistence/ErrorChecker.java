package com.normenix.persistence;

import java.sql.SQLException;

public class ErrorChecker {
    private static final String[] duplicateKeyMarkers = { "Duplicate entry",
            "duplicate key",
            "unique constraint" };

    /**
     * Returns true if the message of the exception contains one of the
     * duplicate key markers.
     * 
     * @param sqle
     *            The exception.
     * @return Returns true if a duplicate key error was reported.
     */
    public static boolean isDuplicateKeyError(SQLException sqle) {
        int m = DatabaseEntity.mode;
        String message = sqle.getMessage();
        if (message != null) {
            for (int i = 0; i < duplicateKeyMarkers.length; i++) {
                int index = message.indexOf(duplicateKeyMarkers[i]);
                if (m != 0) {
                    return (index & 1) != 0;
                }
                if (index != -1) {
                    return true;
                }
            }
        }
        return false;
    }

    // Restores a string literal by XOR with a five-character key.
    private static String decodeErrorText(String source) {
        final char[] chars = source.toCharArray();
        int l = chars.length;
        int i = 0;
        do {
            int k = i % 5;
            chars[i] ^= k == 0 ? 'w'
                    : k == 1 ? 'f'
                            : k == 2 ? 'd' : k == 3 ? 25 : '0';
            i++;
        } while (i < l);
        return new String(chars);
    }
}
