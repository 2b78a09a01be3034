/*
 * Checked exception type that carries only a message string.
 */
package com.bd.android.shared;

public final class SdkException extends java.lang.Exception {

    public SdkException(String message) {
        super(message);
    }
}
