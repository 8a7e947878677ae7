/*
 * Combines two nullable objects as first's hash*31 plus second's hash; null counts as 0, and
 * swapping the arguments usually changes the result.
 */
package app.article;

import java.util.Objects;

public abstract class PairHash {
    public static int hash(Object first, Object second) {
        return Objects.hashCode(first) * 31 + Objects.hashCode(second);
    }
}
