/*
 * Stands in for ExoPlayer 2.6's SimpleExoPlayer, which no registry here serves. As ExoPlayer does
 * for a live stream, a loading thread opens the source over HTTP and reads it, and the states and
 * errors reach the listeners on the thread that made the player. The bytes are read and dropped:
 * no audio device is driven.
 */
package com.google.android.exoplayer2;

import android.os.Handler;

import com.google.android.exoplayer2.source.ExtractorMediaSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
    private final Handler handler = new Handler();
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private Loader loader;

    SimpleExoPlayer() {
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    /**
     * BUFFERING once the source answers, READY at its first bytes, ENDED at its end; an error
     * to connect or read goes to onPlayerError.
     */
    public void prepare(ExtractorMediaSource source) {
        stop();
        loader = new Loader(source);
        loader.start();
    }

    /**
     * Reports the current state again, unless the player is idle.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (playbackState != STATE_IDLE) {
            for (Player.EventListener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, playbackState);
            }
        }
    }

    /**
     * Ends the loading; nothing more is reported for it.
     */
    public void stop() {
        if (loader != null) {
            loader.cancel();
            loader = null;
        }
        playbackState = STATE_IDLE;
    }

    /**
     * Stops the player and drops its listeners; it is not used again.
     */
    public void release() {
        stop();
        listeners.clear();
    }

    private class Loader extends Thread {
        private final ExtractorMediaSource source;
        private volatile boolean canceled;
        private volatile HttpURLConnection connection;

        Loader(ExtractorMediaSource source) {
            super("ExoPlayer loader");
            this.source = source;
        }

        void cancel() {
            canceled = true;
            HttpURLConnection opened = connection;
            if (opened != null) {
                opened.disconnect();
            }
        }

        @Override
        public void run() {
            try {
                connection = source.open();
                if (canceled) {
                    return;
                }
                report(STATE_BUFFERING, null);
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[4096];
                boolean ready = false;
                while (in.read(buffer) != -1) {
                    if (!ready) {
                        ready = true;
                        report(STATE_READY, null);
                    }
                }
                report(STATE_ENDED, null);
            } catch (IOException e) {
                if (!canceled) {
                    report(STATE_IDLE, new ExoPlaybackException(e));
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private void report(final int state, final ExoPlaybackException error) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loader != Loader.this) {
                        return;
                    }
                    playbackState = state;
                    if (error != null) {
                        loader = null;
                    }
                    for (Player.EventListener listener : listeners) {
                        if (error != null) {
                            listener.onPlayerError(error);
                        } else {
                            listener.onPlayerStateChanged(playWhenReady, state);
                        }
                    }
                }
            });
        }
    }
}
