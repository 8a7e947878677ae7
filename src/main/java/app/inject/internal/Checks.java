package app.inject.internal;

/**
 * Provides internal checking methods for components.
 */
public abstract class Checks {
  /**
   * Checks that the instance is assigned and throws an
   * {@link IllegalStateException} if it is not.
   */
  public static void requireSet(Object instance, Class type) {
    if (instance == null) {
      // Message names the type, e.g. "com.example.Foo must be set".
      throw new IllegalStateException(type.getCanonicalName() + " must be set");
    }
  }

  /**
   * Checks that {@code reference} is non-null and returns it if so; throws a
   * {@link NullPointerException} otherwise.
   */
  public static Object requireNotNull(Object reference) {
    // Calling getClass() on null throws NullPointerException, so this one line is the null check.
    reference.getClass();
    return reference;
  }

  /**
   * Performs a null check and throws an exception with the given {@code message}.
   */
  public static Object checkNotNull(Object reference, String message) {
    // Same check as requireNotNull, but the exception carries the caller's message.
    if (reference == null) {
      throw new NullPointerException(message);
    }

    return reference;
  }

  /**
   * Throws a {@link NullPointerException} if
   * {@code propertyValue} returned by a component method is null.
   *
   * @param propertyValue the value returned by the component method
   */
  public static Object checkComponentReturn(Object propertyValue) {
    // Callers use the return value, so the check and the use fit in one expression.
    if (propertyValue == null) {
      throw new NullPointerException(
              "Cannot return null from a non-@Nullable component method");
    }
    return propertyValue;
  }

  /**
   * Throws a {@link NullPointerException} if
   * {@code propertyValue} returned by a provides method is null.
   *
   * @param propertyValue the value returned by the provides method
   */
  public static Object checkProvidesReturn(Object propertyValue) {
    if (propertyValue == null) {
      throw new NullPointerException(
              "Cannot return null from a non-@Nullable @Provides method");
    }
    return propertyValue;
  }
}
