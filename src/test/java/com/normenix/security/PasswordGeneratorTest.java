/*
 * Generates fifty passwords, each from a new generator, and requires each one to be twelve
 * characters long and to break no rule of PasswordValidator, for which runRules answers null.
 */
package com.normenix.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PasswordGeneratorTest {

    @Test
    public void generatedPasswordsPassTheValidator() {
        for (int i = 0; i < 50; i++) {
            String password = new PasswordGenerator().get();
            assertEquals(12, password.length());
            assertNull(password, PasswordValidator.runRules(password));
        }
    }
}
