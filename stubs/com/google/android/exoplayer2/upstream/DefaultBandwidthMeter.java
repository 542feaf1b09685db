/*
 * Stands in for ExoPlayer 2.6's DefaultBandwidthMeter, which no registry here serves. Nothing here measures bandwidth.
 */
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
