/*
 * Exception that carries a cause and can print or collect the messages of its whole cause chain.
 * Each constructor taking a cause passes it to Throwable.initCause and keeps it in its own field
 * only when that method is missing at run time, signalled by NoSuchMethodError. getCause,
 * printStackTrace and getAllMessages read the cause from wherever it was stored.
 */
package com.normenix.util;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * A Base nesting class encapsulating exception which can handle nested exception
 * according to the J2SE 1.4 specification if the java runtime allows.
 *
 */

public class NestingException extends Exception {

    private static final String lineSeparator;
    private static final String causeSeparator;
    private static final String messageSeparator;

    static {
        lineSeparator = System.getProperty("line.separator");
        // Puts "Caused by:" on a line of its own between this exception's header and the nested
        // stack trace.
        causeSeparator = lineSeparator + "Caused by:" + lineSeparator;
        // Joins messages so each nested one starts a new line after "Caused by: ".
        messageSeparator = lineSeparator + "Caused by: ";
    }

    /**
     * Set only when initCause is unavailable; otherwise it stays null and Throwable holds the
     * cause.
     */
    private Throwable cause = null;

    /**
     * Creates a new <code>NestingException</code> instance.
     */
    public NestingException() {
        super();
    }

    /**
     * Creates a new <code>NestingException</code> instance.
     *
     * @param message the detail message
     */
    public NestingException(String message) {
        super(message);
    }

    /**
     * Creates a new <code>NestingException</code> instance.
     *
     * @param cause the cause
     */
    public NestingException(Throwable cause) {
        super();
        try {
            initCause(cause);
        } catch (NoSuchMethodError noSuchMethodError) {
            this.cause = cause;
        }
    }

    /**
     * Creates a new <code>NestingException</code> instance.
     *
     * @param message the detail message
     * @param cause the cause
     */
    public NestingException(String message, Throwable cause) {
        super(message);
        try {
            initCause(cause);
        } catch (NoSuchMethodError noSuchMethodError) {
            this.cause = cause;
        }
    }

    public Throwable getCause() {
        try {
            return super.getCause();
        } catch (NoSuchMethodError noSuchMethodError) {
            return cause;
        }
    }

    public void printStackTrace() {
        printStackTrace(System.err);
    }

    public void printStackTrace(PrintStream ps) {
        // The writer is not kept, so the flush at the end of printStackTrace(PrintWriter) is what
        // pushes the text into the stream.
        printStackTrace(new PrintWriter(ps));
    }

    public void printStackTrace(PrintWriter pw) {
        // A null field means either no cause or a cause held by Throwable, whose own trace
        // printing already shows the chain.
        if (cause == null) {
            super.printStackTrace(pw);
        } else {
            // Only this exception's header is printed here, not its own frames, followed by the
            // cause's full trace.
            pw.print(super.toString());
            pw.print(causeSeparator);
            cause.printStackTrace(pw);
        }
        pw.flush();
    }

    public String getAllMessages() {
        StringBuffer sb = null;
        Throwable throwable = this;

        // Example: messages "A", null and "B" along the chain give "A", a line separator, then
        // "Caused by: B"; a chain with no messages returns null.
        while (throwable != null) {
            String s = throwable.getMessage();

            if (s != null) {
                if (sb == null) {
                    sb = new StringBuffer();
                } else {
                    sb.append(messageSeparator);
                }
                sb.append(s);
            }
            throwable = causeOf(throwable);
        }

        if (sb == null) {
            return null;
        }
        return sb.toString();
    }

    /**
     * On runtimes without getCause only a NestingException can reveal its cause; any other
     * throwable ends the walk.
     */
    private Throwable causeOf(Throwable throwable) {
        try {
            return throwable.getCause();
        } catch (NoSuchMethodError noSuchMethodError) {
            if (throwable instanceof NestingException) {
                return ((NestingException)throwable).cause;
            }
        }
        return null;
    }

    // xor decoding of the stored string constants
    private static String decode(String s) {
        char[] chars = s.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            int key;

            switch (i % 5) {
                case 0:
                    key = 125;
                    break;
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 22;
                    break;
                case 3:
                    key = 91;
                    break;
                default:
                    key = 79;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars);
    }

}
