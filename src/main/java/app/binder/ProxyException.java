/*
 * Unchecked exception that carries only a message.
 */
package app.binder;

public final class ProxyException extends RuntimeException {

    public ProxyException(String message) {
        super(message);
    }
}
