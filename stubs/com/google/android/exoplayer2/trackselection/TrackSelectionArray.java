/*
 * Stands in for ExoPlayer 2.6's TrackSelectionArray, which no registry here serves: a type of Player.EventListener's callbacks.
 */
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
