/*
 * Stands in for streamscraper's Stream, which no registry here serves: what a ShoutCast status
 * line tells of a stream. Serializable, since it rides in an Intent extra.
 */
package net.moraleboost.streamscraper;

import java.io.Serializable;

public class Stream implements Serializable {
    private final int currentListenerCount;
    private final boolean online;
    private final int peakListenerCount;
    private final int maxListenerCount;
    private final int uniqueListenerCount;
    private final int bitRate;
    private final String currentSong;

    public Stream(int currentListenerCount, boolean online, int peakListenerCount, int maxListenerCount,
            int uniqueListenerCount, int bitRate, String currentSong) {
        this.currentListenerCount = currentListenerCount;
        this.online = online;
        this.peakListenerCount = peakListenerCount;
        this.maxListenerCount = maxListenerCount;
        this.uniqueListenerCount = uniqueListenerCount;
        this.bitRate = bitRate;
        this.currentSong = currentSong;
    }

    @Override
    public String toString() {
        return "Stream[song=" + currentSong + ", online=" + online + ", listeners=" + currentListenerCount
                + ", peak=" + peakListenerCount + ", max=" + maxListenerCount + ", unique="
                + uniqueListenerCount + ", bitrate=" + bitRate + "]";
    }
}
