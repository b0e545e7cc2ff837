// Stand-in for ExoPlayer 2's TrackGroupArray (ExoPlayer is served by no registry here).
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
