/*
 * Builds a "Name[label=value, …]" string from parallel arrays of names and values, and
 * Banner.toString relies on it.
 */
package app.article;

public abstract class ToStringHelper {
  public static String buildString(Object[] args, Class type, String names) {
    // An empty name string gives no labels, so the output is just "Type[]". split drops trailing
    // empty parts, so "a;b;" yields two labels. Values beyond the label count are ignored, while
    // fewer values than labels throws ArrayIndexOutOfBoundsException.
    String[] labels = (names.length() == 0) ? (new String[0]) : names.split(";");
    StringBuilder sb = new StringBuilder();
    sb.append(type.getSimpleName());
    sb.append("[");
    for (int i = 0; i < labels.length; i++) {
      sb.append(labels[i]).append("=").append(args[i]);
      // The separator goes between pairs only, so names "a;b" with values {1, 2} give "Type[a=1,
      // b=2]".
      if (i != labels.length - 1) {
        sb.append(", ");
      }
    }
    sb.append("]");
    return sb.toString();
  }
}
