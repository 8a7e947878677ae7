package app.listeners;

/**
 * Marker for the listener types kept in a {@link ListenerRegistry}.
 */
public interface Listener {
}
