/*
 * Combines one int seed, one int value and three nullable objects into a single hash, in the
 * 31-multiplier style, for Banner.hashCode.
 */
package app.article;

import java.util.Objects;

public abstract class HashUtil {
  public static int hash(int seed, int value, Object first, Object second, Object third) {
    // Each step multiplies by 31 and adds the next term, and int overflow wraps silently. For
    // example, hash(1, 2, null, null, null) gives 33, then 1023, then 31713, then 983103, since
    // null hashes to 0.
    int result = seed;
    result = 31 * result + value;
    result = 31 * result + Objects.hashCode(first);
    result = 31 * result + Objects.hashCode(second);
    result = 31 * result + Objects.hashCode(third);
    return result;
  }
}
