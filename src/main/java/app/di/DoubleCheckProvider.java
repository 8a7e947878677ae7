/*
 * Wraps a Provider so its get runs once and that result is returned to every later caller, using
 * double-checked locking on volatile fields. of rejects null and returns an existing
 * DoubleCheckProvider as it is, so wrapping twice adds no layer.
 */
package app.di;

import app.inject.Provider;

public final class DoubleCheckProvider implements Provider {


    /**
     * Sentinel distinct from every real value, so even a null result counts as computed.
     */
    private static final Object UNINITIALIZED = new Object();
    private volatile Provider delegate;
    private volatile Object instance = UNINITIALIZED;

    private DoubleCheckProvider(Provider delegate) {
        this.delegate = delegate;
    }

    public static Provider of(Provider delegate) {
        if( Preconditions.requireNonNull(delegate) instanceof DoubleCheckProvider ) {
            return delegate;
        } else {
            return new DoubleCheckProvider(delegate);
        }
    }

    private static Object reentrantCheck(Object currentInstance, Object newInstance) {
        if( currentInstance != UNINITIALIZED ) {
            if( currentInstance != newInstance ) {
                throw new IllegalStateException("Scoped provider was invoked recursively returning " + "different results: " + currentInstance + " & " + newInstance + ". " + "This is likely due to a circular dependency.");
            } else {
                return newInstance;
            }
        } else {
            return newInstance;
        }
    }

    @Override
    public Object get() {
        Object localInstance = this.instance;
        if( localInstance == UNINITIALIZED ) {
            synchronized (this) {
                localInstance = this.instance;
                if( localInstance == UNINITIALIZED ) {
                    localInstance = delegate.get();
                    // If delegate.get re-entered this get and already stored a result, a different
                    // new result throws IllegalStateException.
                    this.instance = reentrantCheck(this.instance, localInstance);
                    // Dropped after the first result, so the delegate is never called again and
                    // can be collected.
                    this.delegate = null;
                }
            }
        }

        return localInstance;
    }
}
