// Stand-in for the ExoPlayer Cast extension (not served by any registry): the player only declares
// a field of this type and never creates one (its cast button stays hidden).
package com.google.android.exoplayer2.ext.cast;

public class CastPlayer {
}
