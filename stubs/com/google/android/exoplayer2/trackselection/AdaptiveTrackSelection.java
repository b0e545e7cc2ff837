// Stand-in for ExoPlayer 2's AdaptiveTrackSelection (ExoPlayer is served by no registry here):
// only its Factory, built over a bandwidth meter.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public final class AdaptiveTrackSelection {

    private AdaptiveTrackSelection() {
    }

    public static final class Factory implements TrackSelection.Factory {
        private final DefaultBandwidthMeter mBandwidthMeter;

        public Factory(DefaultBandwidthMeter bandwidthMeter) {
            mBandwidthMeter = bandwidthMeter;
        }
    }
}
