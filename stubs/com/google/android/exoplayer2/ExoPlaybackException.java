// Stand-in for ExoPlayer 2's ExoPlaybackException (ExoPlayer is served by no registry here).
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
}
