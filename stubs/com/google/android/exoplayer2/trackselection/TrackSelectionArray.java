// Stand-in for ExoPlayer 2's TrackSelectionArray (ExoPlayer is served by no registry here).
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
