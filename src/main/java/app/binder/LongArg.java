/*
 * A MethodArg whose declared type is primitive long, so reflective lookup matches long parameters.
 */
package app.binder;

public final class LongArg extends MethodArg {

    private LongArg(Class type, Object value) {
        super(type, value);
    }

    public static LongArg forLong(long value) {
        return new LongArg(long.class, value);
    }
}
