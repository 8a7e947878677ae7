package app.inject.internal;

import app.inject.Provider;

/**
 * Marker interface for a {@link Provider}.
 */
public interface ScopedProvider extends Provider {

}
