/*
 * Pairs a value with the parameter type used for reflective method lookup, since a boxed value
 * alone cannot tell a primitive parameter from its wrapper class.
 */
package app.binder;

public class MethodArg {

    private final Class type;
    private final Object value;

    MethodArg(Class type, Object value) {
        this.type = type;
        this.value = value;
    }

    public static MethodArg of(Class type, Object value) {
        return new MethodArg(type, value);
    }

    public final Class getType() {
        return type;
    }

    public final Object getValue() {
        return value;
    }
}
