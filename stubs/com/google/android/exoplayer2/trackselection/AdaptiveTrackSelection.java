/*
 * Stands in for ExoPlayer 2.6's AdaptiveTrackSelection, which no registry here serves. A live audio stream has one track, so nothing here adapts.
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public final class AdaptiveTrackSelection {

    public static final class Factory {

        public Factory(DefaultBandwidthMeter bandwidthMeter) {
        }
    }
}
