/*
 * Folds the flag, the number and then both nullable objects into one hash by multiplying by 31 and
 * adding at each step; a null counts as 0.
 */
package app.article;

import java.util.Objects;

public abstract class QuadHash {
    public static int hash(boolean flag, int number, Object first, Object second) {
        return ((Boolean.hashCode(flag) * 31 + number) * 31 + Objects.hashCode(first)) * 31 + Objects.hashCode(second);
    }
}
