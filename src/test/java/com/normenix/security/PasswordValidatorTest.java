/*
 * Pairs each password rule with a password that breaks only that rule, and checks that a
 * well-formed password passes them all. It also checks that runRules answers the message of a
 * broken rule, or null when none is broken.
 */
package com.normenix.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PasswordValidatorTest {

    private static final String GOOD = "Secret#2024";

    @Test
    public void eachRuleRejectsAPasswordThatBreaksIt() {
        ValidationRule[] rules = { new PasswordValidator.LengthRule(),
                new PasswordValidator.LowercaseRule(), new PasswordValidator.UppercaseRule(),
                new PasswordValidator.NumberRule(), new PasswordValidator.SpecialCharacterRule(),
                new PasswordValidator.BlankSpaceRule() };
        // bad[i] must break rules[i] alone, so both arrays keep the same order. For example
        // "Se#2024" has seven characters and is too short, "Secret#word" has no digit, and "Secret
        // #2024" holds a blank.
        String[] bad = { "Se#2024", "SECRET#2024", "secret#2024", "Secret#word", "Secret2024",
                "Secret #2024" };
        for (int i = 0; i < rules.length; i++) {
            assertTrue(rules[i].getClass().getSimpleName(), rules[i].passRule(GOOD));
            assertFalse(bad[i], rules[i].passRule(bad[i]));
            assertTrue(rules[i].failMessage().startsWith("Password must"));
        }
    }

    @Test
    public void runRulesAnswersTheFirstBrokenRule() {
        assertNull(PasswordValidator.runRules(GOOD));
        // "Se#2" breaks only the length rule, so runRules answers that rule's message.
        assertEquals(new PasswordValidator.LengthRule().failMessage(),
                PasswordValidator.runRules("Se#2"));
    }
}
