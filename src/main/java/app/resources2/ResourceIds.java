package app.resources2;

public abstract class ResourceIds {

    /**
     * Assigned once in the static initializer and fixed after class loading.
     */
    static public final int resourceId;

    static {
        resourceId = 2131230841;
    }
}
