// Stand-in for ExoPlayer 2's DefaultBandwidthMeter (ExoPlayer is served by no registry here).
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
