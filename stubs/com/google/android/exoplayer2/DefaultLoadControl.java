// Stand-in for ExoPlayer 2's DefaultLoadControl (ExoPlayer is served by no registry here): the
// load control handed to ExoPlayerFactory.
package com.google.android.exoplayer2;

public final class DefaultLoadControl {
}
