// Stand-in for ExoPlayer 2's SimpleExoPlayerView (ExoPlayer is served by no registry here): a
// FrameLayout that inflates from XML and holds its player and settings; it draws no video.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

public class SimpleExoPlayerView extends FrameLayout {

    private SimpleExoPlayer mPlayer;
    private boolean mUseController = true;
    private int mResizeMode;

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayer(SimpleExoPlayer player) {
        mPlayer = player;
    }

    public void setUseController(boolean useController) {
        // Only stored here; ExoPlayer's view shows or hides its controls by it.
        mUseController = useController;
    }

    public void setResizeMode(int resizeMode) {
        mResizeMode = resizeMode;
    }
}
