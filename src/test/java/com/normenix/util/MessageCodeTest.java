package com.normenix.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessageCodeTest {

    @Test
    public void answersFromTheMessagesFileAndAMissingKeyAsItself() {
        assertEquals("The year of a date must have four digits.", MessageCode.get("date.year.invalid"));
        assertEquals("The year of a date must have four digits.", MessageCode.get("date.year.invalid", "en_US"));
        assertEquals("no.such.key", MessageCode.get("no.such.key"));
    }
}
