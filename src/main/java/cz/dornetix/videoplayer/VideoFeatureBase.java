/*
 * Empty abstract base type with no members, so extending it adds nothing beyond Object.
 */
package cz.dornetix.videoplayer;

public abstract class VideoFeatureBase {
}
