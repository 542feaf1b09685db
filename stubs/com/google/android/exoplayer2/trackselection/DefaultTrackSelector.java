/*
 * Stands in for ExoPlayer 2.6's DefaultTrackSelector, which no registry here serves. A live audio stream has one track, so nothing here selects.
 */
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector {

    public DefaultTrackSelector(AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
