/*
 * requireNonNull, checkComponentResult and checkProvidesResult return their argument when it is
 * non-null and otherwise throw NullPointerException, the last two with a message. checkRequired
 * returns nothing and throws IllegalStateException naming the class's canonical name.
 */
package app.di;

public abstract class Preconditions {


    public static void checkRequired(Object obj, Class name) {
        if( obj == null )
            throw new IllegalStateException(name.getCanonicalName() + " must be set");
    }

    public static Object requireNonNull(Object obj) {
        if( obj == null )
            throw new NullPointerException();
        else
            return obj;
    }

    public static Object checkComponentResult(Object component) {
        if( component == null )
            throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        else
            return component;
    }

    public static Object checkProvidesResult(Object instance) {
        if( instance == null )
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        else
            return instance;
    }
}
