/*
 * Holds one fixed integer resource identifier, assigned once in a static initializer.
 */
package app.resources;

public abstract class SingleResourceId {

    static public final int resourceId;

    static {
        resourceId = 2131230841;
    }
}
