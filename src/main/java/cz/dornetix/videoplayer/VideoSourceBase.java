/*
 * Empty abstract base type with no members, so subclasses inherit no state or behavior from it.
 */
package cz.dornetix.videoplayer;

public abstract class VideoSourceBase {
}
