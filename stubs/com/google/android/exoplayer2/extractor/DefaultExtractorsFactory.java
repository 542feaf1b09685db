/*
 * Stands in for ExoPlayer 2.6's DefaultExtractorsFactory, which no registry here serves. The stand-in player drops the bytes it reads, so there is nothing to extract.
 */
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {
}
