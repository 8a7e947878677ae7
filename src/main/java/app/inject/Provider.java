package app.inject;

/**
 * Supplies an instance of T on each get(); the one provider type of the injection fragments
 * (app.di, app.inject.internal, app.perf.di).
 */
public interface Provider<T> {

    T get();
}
