// Stand-in for ExoPlayer 2's SimpleExoPlayer (ExoPlayer is served by no registry here): a player
// with no media source, so it holds its listeners and play flag and never plays anything.
package com.google.android.exoplayer2;

import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer implements ExoPlayer {

    private final List<EventListener> mListeners = new ArrayList<>();
    private boolean mPlayWhenReady;

    @Override
    public void addListener(EventListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        mPlayWhenReady = playWhenReady;
    }

    @Override
    public void stop() {
        mPlayWhenReady = false;
    }

    @Override
    public void release() {
        mListeners.clear();
    }

    @Override
    public long getDuration() {
        // Always 0 here; ExoPlayer gives C.TIME_UNSET for an unknown duration.
        return 0;
    }
}
