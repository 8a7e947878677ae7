/*
 * Checked exception thrown by the Utils query builders when a query exceeds 6000 characters, so
 * callers must catch or declare it.
 */
package io.onthe.media.sdk.exception;

public class IoSdkUrlTooLongException extends Exception {
    public IoSdkUrlTooLongException() {
    }

    public IoSdkUrlTooLongException(String message) {
        super(message);
    }

    public IoSdkUrlTooLongException(String message, Throwable cause) {
        super(message, cause);
    }
}
