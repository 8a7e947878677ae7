package app.inject.internal;

import app.inject.Provider;

/**
 * References a cached instance created from a {@link Provider} using double-checked
 * locking.
 */
public final class CachedProvider implements Provider {

  /**
   * Sentinel distinct from null, so a delegate that returns null still counts as initialized and
   * is not called again.
   */
  private static final Object UNSET = new Object();

  /** Result value, or {@link #UNSET} if not initialized. */
  private volatile Object instance = UNSET;

  /**
   * Dependency to be called whenever the instance of a component is requested, until it has been
   * called once. After initialization, the result is stored in {@link #instance} and this reference
   * is cleared.
   */
  private volatile Provider delegate;

  private CachedProvider(Provider delegate) {
    this.delegate = delegate;
  }

  /**
   * Returns a {@link Provider} that caches the instance provided by the given
   * {@code delegate}, or the delegate itself if it already caches.
   */
  public static Provider of(Provider delegate) {
    Checks.requireNotNull(delegate);
    // Wrapping a CachedProvider again would only add a second lock around a value that is already
    // cached.
    if (delegate instanceof CachedProvider) {
      return delegate;
    }
    return new CachedProvider(delegate);
  }

  /**
   * Returns the provided instance. Throws an exception if a value was already cached and differs
   * from the provided one.
   */
  private static Object checkNotRecursive(Object cached, Object providedInstance) {
    if (cached != UNSET && cached != providedInstance) {
      throw new IllegalStateException(
          "Scoped provider was invoked recursively returning different results: "
              + cached
              + " & "
              + providedInstance
              + ". This is likely due to a circular dependency.");
    }
    return providedInstance;
  }

  @Override
  public Object get() {
    // Single volatile read on the fast path; after initialization no lock is taken.
    Object result = instance;
    if (result == UNSET) {
      synchronized (this) {
        result = instance;
        if (result == UNSET) {
          result = delegate.get();
          // Reads instance again because delegate.get() may re-enter get() on this thread (the
          // lock is reentrant) and store a value first. A different result then throws.
          instance = checkNotRecursive(instance, result);

          // release the delegate, since it is no longer required
          delegate = null;
        }
      }
    }

    return result;
  }
}
