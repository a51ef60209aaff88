/*
 * Checked exception type that can be created with or without a detail message.
 */
package com.normenix.bean;

public class PermissionException extends Exception {
    public PermissionException() {
    }

    public PermissionException(String message) {
        super(message);
    }
}
