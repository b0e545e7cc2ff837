// Stand-in for ExoPlayer 2's AspectRatioFrameLayout (ExoPlayer is served by no registry here):
// only the resize mode constant the app names.
package com.google.android.exoplayer2.ui;

public final class AspectRatioFrameLayout {

    public static final int RESIZE_MODE_FILL = 3;

    private AspectRatioFrameLayout() {
    }
}
