/*
 * Calls a declared method by name through reflection, with the parameter types and values taken
 * from MethodArg pairs.
 */
package app.binder;

import java.lang.reflect.InvocationTargetException;

public abstract class ReflectionInvoker {

    /**
     * Looks up a method named isIsolated on the given class.
     */
    public static Object invokeIsolated(Class type, String action, MethodArg... args) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return invoke(type, "isIsolated", null,  false, args);
    }

    /**
     * Loads the target class through the given class loader, so a missing class surfaces as
     * ClassNotFoundException.
     */
    public static Object invokeReportRequestStats(String packageName, String str, ClassLoader loader, MethodArg... args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return invoke(loader.loadClass("com.google.android.gms.common.security.ProviderInstallerImpl"),
                "reportRequestStats2", null,  false, args);
    }

    /**
     * getDeclaredMethod sees only methods declared on clazz itself, not inherited ones, and invoke
     * gets a null receiver, so the target must be static.
     */
    private static Object invoke(Class clazz, String methodName, Object object, boolean useAccessible, MethodArg... args) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class [] types = new Class[args.length];
        Object [] params = new Object[args.length];

        // Types and values are filled by the same index, so the i-th type must match the i-th
        // value.
        for (int i = 0; i < args.length; i++) {
            MethodArg methodArg = args[i];

            types[i] = methodArg.getType();
            params[i] = args[i].getValue();
        }
        // An exception thrown by the target method arrives wrapped in InvocationTargetException.
        return clazz.getDeclaredMethod(methodName, types).invoke(null, params);
    }
}
