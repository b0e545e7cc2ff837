// Stand-in for ExoPlayer 2's Timeline (ExoPlayer is served by no registry here).
package com.google.android.exoplayer2;

public abstract class Timeline {
}
