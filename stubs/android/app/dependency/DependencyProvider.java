// Stand-in for an opaque dependency of the Firebase Performance wiring (not served by any
// registry): the second dependency PerfModule holds and hands out unchanged. Nothing calls a member of it.
package app.dependency;

public interface DependencyProvider {
}
