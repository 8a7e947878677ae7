/*
 * Combines an int and a nullable object as number*31 plus the object's hash, with null counting as
 * 0.
 */
package app.article;

import java.util.Objects;

public abstract class IntObjectHash {
    public static int hash(int number, Object value) {
        return number * 31 + Objects.hashCode(value);
    }
}
