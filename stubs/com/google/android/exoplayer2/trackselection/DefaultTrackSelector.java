// Stand-in for ExoPlayer 2's DefaultTrackSelector (ExoPlayer is served by no registry here).
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector {
    private final TrackSelection.Factory mTrackSelectionFactory;

    public DefaultTrackSelector(TrackSelection.Factory trackSelectionFactory) {
        mTrackSelectionFactory = trackSelectionFactory;
    }
}
