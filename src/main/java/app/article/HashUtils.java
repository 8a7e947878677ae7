/*
 * Combines a boolean and four objects with the usual multiply-by-31 scheme; null objects add 0
 * through Objects.hashCode.
 */
package app.article;

import java.util.Objects;

public abstract class HashUtils {


    public static int hashFields(boolean flag, Object first, Object second, Object third, Object fourth) {
        int value = Boolean.hashCode(flag);
        value = value * 31 + Objects.hashCode(first);
        value = value * 31 + Objects.hashCode(second);
        value = value * 31 + Objects.hashCode(third);
        return value * 31 + Objects.hashCode(fourth);
    }
}
