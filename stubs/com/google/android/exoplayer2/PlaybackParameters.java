/*
 * Stands in for ExoPlayer 2.6's PlaybackParameters, which no registry here serves: a type of Player.EventListener's callbacks.
 */
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
