/*
 * Unchecked exception, so callers need not declare it; its constructors pass an optional message
 * and cause to RuntimeException.
 */
package io.onthe.media.sdk.exception;

public class IoSdkAlreadyInitializedException extends RuntimeException {
    public IoSdkAlreadyInitializedException() {
    }

    public IoSdkAlreadyInitializedException(String message) {
        super(message);
    }

    public IoSdkAlreadyInitializedException(String message, Throwable cause) {
        super(message, cause);
    }
}
