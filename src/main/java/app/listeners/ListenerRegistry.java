/*
 * Declares adding and removing typed listeners, each added with an executor that runs it.
 */
package app.listeners;

import java.util.concurrent.Executor;

public interface ListenerRegistry {

   public <T extends Listener> void addListener(final Class<T> clazz, final Executor executor,
         final T listener);

   public <T extends Listener> void removeListener(final Class<T> clazz, final T listener);
}
