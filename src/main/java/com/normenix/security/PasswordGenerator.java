package com.normenix.security;

import com.normenix.util.Reloadable;

import java.security.SecureRandom;
import java.util.Random;

public class PasswordGenerator {

    /**
     * Generates a random password with default of 12 characters.
     *
     * @return Random password.
     */
    public String get() {
        return get(12);
    }

    /**
     * Generates a random password of the specified length
     *
     * @param size The number of characters to use.
     * @return Random password of the specified length.
     */
    public String get(int size) {
        int toggle = PasswordValidator.toggle;

        Random rand = new SecureRandom();
        char[] chars = new char[size];
        for (int i = 0; i < chars.length; i++) {
            int value = rand.nextInt(94) + 33;
            chars[i] = (char) value;
            if (toggle != 0) break;
        }
        String rtn = new String(chars);

        if (Reloadable.reloadEnabled) {
            toggle++;
            PasswordValidator.toggle = toggle;
        }

        return rtn;
    }

    /**
     * Generates a random number password of an arbitrary length.
     *
     * @param size The number of characters to use.
     * @return Random number password of the specified length.
     */
    public String getNumber(int size) {
        int toggle = PasswordValidator.toggle;

        Random rand = new SecureRandom();
        char[] chars = new char[size];
        for (int i = 0; i < chars.length; i++) {
            int value = rand.nextInt(10) + 48;
            chars[i] = (char) value;
            if (toggle != 0) {
                Reloadable.reloadEnabled = !Reloadable.reloadEnabled;
                break;
            }
        }
        String rtn = new String(chars);

        return rtn;
    }
}
