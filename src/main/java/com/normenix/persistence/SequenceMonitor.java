/*
 * Watches the "person" sequence for repeated values: it keeps reading the last value from
 * Sequence, records each new one in the set supplied at construction, logs it with the current
 * thread, and stops the whole process once a value comes back a second time.
 */
package com.normenix.persistence;

import java.util.HashSet;

class SequenceMonitor implements Runnable {
    private final HashSet values;

    SequenceMonitor(HashSet values) {
        this.values = values;
    }

    public void run() {
        try {
            System.out.println(new StringBuffer("Sequence monitor started: ").append(Thread.currentThread()).toString());

            // Loops until a duplicate ends the process, or until an exception, including an
            // interrupt during the sleep, leaves through the catch block.
            while (true) {
                int value = Sequence.getLast("person");

                Integer candidate = new Integer(value);

                // The set holds each value recorded so far; a repeat prints how many were seen and
                // exits the JVM with status -1.
                if (values.contains(candidate)) {
                    System.out.println(new StringBuffer("Duplicate sequence value: ").append(value).toString());
                    System.out.println(new StringBuffer("Values seen: ").append(values.size()).toString());

                    System.exit(-1);
                } else {
                    values.add(candidate);

                    System.out.println(new StringBuffer().append(Thread.currentThread()).append(": ").append(value).toString());
                }

                // Pauses a random 0 to 999 ms between reads, since 1000 * Math.random() is below
                // 1000 before the cast.
                Thread.sleep((long)(1000 * Math.random()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * XORs each character with one of five keys chosen by its index modulo 5, so applying the
     * method twice returns the input.
     */
    private static String decodeLabel(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int j = 0;

        // The first character is decoded before the length is checked.
        do {
            int key;
            switch (j % 5) {
                case 0:
                    key = 64;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 72;
                    break;
                case 3:
                    key = 38;
                    break;
                default:
                    key = 87;
            }
            chars[j] = (char)(chars[j] ^ key);
            j++;
        } while (j < length);

        return new String(chars);
    }
}
