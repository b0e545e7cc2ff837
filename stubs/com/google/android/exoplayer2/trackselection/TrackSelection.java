// Stand-in for ExoPlayer 2's TrackSelection (ExoPlayer is served by no registry here).
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {

    interface Factory {
    }
}
