/*
 * Runs ThreadCounter.main and then checks the text lines it keeps: a header line first, and
 * somewhere a line for the calling test thread.
 */
package com.normenix.util;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ThreadCounterTest {

    @Test
    public void mainListsTheThreads() {
        ThreadCounter.main(new String[0]);
        String[] list = ThreadCounter.lists();
        assertTrue(list[0], list[0].startsWith("Threads/groups: "));
        assertTrue(Arrays.toString(list).contains(Thread.currentThread().toString()));
    }
}
