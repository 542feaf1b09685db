/*
 * Streams audio from the static URL inside a started Service, and reports progress through
 * broadcasts on AUDIO_STREAM_ACTION. onStartCommand picks one of three commands from the intent
 * action: start or restart the stream, set the volume, or stop. Playback starts on ExoPlayer; if
 * ExoPlayer reports an error, it falls back to Android's MediaPlayer. When either player becomes
 * ready, onPrepared marks the mode as playing and restarts a thread that scrapes ShoutCast
 * metadata from the same URL. Players, mode, URL and the last scraped stream sit in public static
 * fields, and a phone-state listener stops playback during calls and restarts it afterwards.
 */
package com.quaberio.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.quaberio.ebsfm.R;
import com.quaberio.main.MainActivity;
import com.quaberio.theme.ThemeManager;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import net.moraleboost.streamscraper.ScrapeException;
import net.moraleboost.streamscraper.Scraper;
import net.moraleboost.streamscraper.Stream;
import net.moraleboost.streamscraper.scraper.ShoutCastScraper;

/**
 * The MediaPlayer listener methods serve only the fallback path that doBackupWithMediaPlayer sets
 * up.
 */
public class MyAudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
    private static final String TAG = "MyAudioService";
    /**
     * Same strings as in SharedData and BuildConfig; AUDIO_STREAM_ACTION names both the incoming
     * start command and the outgoing status broadcasts.
     */
    public static final String AUDIO_STREAM_ACTION = "suaragiri.AUDIO_STREAM";
    public static final String METADATA_ACTION = "suaragiri.METADATA";
    public static final String AUDIO_VOLUME_ACTION = "suaragiri.AUDIO_VOLUME_ACTION";
    public static final String STOP_ACTION = "suaragiri.STOP_ACTION";
    /**
     * Overwritten for every stream in each scrape, so it holds the last entry of the most recent
     * non-empty result.
     */
    public static Stream mLastStream = null;
    public static MediaPlayer mediaPlayer;
    public static SimpleExoPlayer exoPlayer;
    /**
     * At most one thread is referenced here; before a new one starts, the old one is flagged to
     * stop.
     */
    public static MetaDataDownloader mMetaDataDownloader=null;
    /**
     * Both set in onCreate to the newest instance; the phone listener calls stopPlayer through
     * msAudioService.
     */
    private static Context msContext = null;
    private static MyAudioService msAudioService = null;

    private final int RETRY_TIME = 10;
    /**
     * Reset to 0 on every start without the "retry" extra and again whenever a player becomes
     * ready.
     */
    private int mCurrRetryTime = 0;
    private final long DELAY_RETRY = 5 * 1000;
    /**
     * Created with the constructing thread's looper and handed to ExtractorMediaSource for its
     * event callbacks.
     */
    private Handler mHandler = new Handler();
    boolean isGettingCallbacks = false;
    /**
     * Read by ExoPlayer, the MediaPlayer fallback and the metadata scraper alike, so it must be
     * set before AUDIO_STREAM_ACTION is sent.
     */
    public static String URL = null;
    /**
     * Mode moves STOP → LOADING in initiMediaPlayer → PLAYING in onPrepared, and back to STOP on
     * stop, error or quicklyStopPlayer.
     */
    public static final int PLAYER_STOP = 0;
    public static final int PLAYER_LOADING = 1;
    public static final int PLAYER_PLAYING = 2;
    public static int msPlayerMode = PLAYER_STOP;
    /**
     * One fixed id, so each new notify replaces the previous notification and cancel in stopPlayer
     * removes it.
     */
    public static final int NOTIFICATION_ID = 234211213;
    NotificationManager notificationManager;
    TelephonyManager telephonyManager;

    @Override
    public IBinder onBind(Intent arg0) {
        // Started-only service; clients cannot bind.
        return null;
    }

    /**
     * True while loading as well as while playing.
     */
    public static boolean isMediaPlaying() {
        Log.e(TAG, "@@@ isMediaPlaying mode=" + msPlayerMode);
        return msPlayerMode != PLAYER_STOP;
    }

    /**
     * An existing directory passes; an exception is thrown only when the directory is absent and
     * mkdirs fails.
     */
    public static void createDirectory(String directoryPath) throws Exception {
        File galleryFileDir = new File(directoryPath);
        if (!galleryFileDir.exists() && !galleryFileDir.mkdirs()) {
            throw new Exception("Please insert sd card");
        }
    }

    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate");
        // The listener of an earlier instance is dropped, so only this one acts on calls.
        if (msAudioService != null && msAudioService.telephonyManager != null) {
            msAudioService.telephonyManager.listen(msAudioService.phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        // Becomes the instance that static callers and the phone listener reach.
        msContext = this;
        msAudioService = this;

        setPhoneListener();
        notificationManager = (NotificationManager) msContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * A null intent, as when the system recreates the service after START_STICKY, and any unknown
     * action both do nothing.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            Log.e(TAG, "onStartCommand " + action);
            if (action.equals(AUDIO_STREAM_ACTION)) {

                // Only a start carrying retry=true keeps the current retry count.
                boolean isRetry = intent.getBooleanExtra("retry", false);
                if (!isRetry) {
                    mCurrRetryTime = 0;
                }

                // Exceptions from setup are printed and swallowed; this branch sends no error
                // broadcast.
                try {
                    initiMediaPlayer();
                } catch (IllegalArgumentException e1) {
                    System.out.println(e1);
                    e1.printStackTrace();
                } catch (IllegalStateException e1) {
                    System.out.println(e1);
                    e1.printStackTrace();
                } catch (IOException e1) {
                    System.out.println(e1);
                    e1.printStackTrace();
                }

            } else if (action.equals(AUDIO_VOLUME_ACTION)) {
                // VOLUME must be a decimal integer string, such as "7".
                setVolume(intent.getStringExtra("VOLUME"));
            } else if (action.equals(STOP_ACTION)) {
                stopPlayer();
            }

        }

        return START_STICKY;
    }

    /**
     * Stops any player, announces loading, builds and prepares ExoPlayer for URL with
     * playWhenReady set, then posts the notification; success arrives later through the listener.
     */
    private void initiMediaPlayer() throws IllegalArgumentException, IllegalStateException, IOException {
        Log.e(TAG, "initiMediaPlayer " + URL);
        // The old players are stopped first so two streams never play at once.
        quicklyStopPlayer();
        // Receivers get SHOW_LOADING before the player exists, so they learn of loading even if
        // preparation takes time.
        msPlayerMode = PLAYER_LOADING;
        Intent intent = new Intent(AUDIO_STREAM_ACTION);
        intent.putExtra("SHOW_LOADING", true);
        sendBroadcast(intent);

        // Create a default TrackSelector
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        // One bandwidth meter feeds both the adaptive track selection and the data source factory
        // below.
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(bandwidthMeter);
        DefaultTrackSelector trackSelector =
                new DefaultTrackSelector(videoTrackSelectionFactory);

        // Create the player
        exoPlayer =
                ExoPlayerFactory.newSimpleInstance(getApplicationContext(), trackSelector);

        // Attached before prepare so that the ready state and any error from this preparation
        // reach the listener.
        exoPlayer.addListener(mExoPlayerEventListener);

// Produces DataSource instances through which media data is loaded.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
                Util.getUserAgent(this, getClass().getSimpleName()), bandwidthMeter);
// Produces Extractor instances for parsing the media data.
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
// This is the MediaSource representing the media to be played.
        ExtractorMediaSource audioSource = new ExtractorMediaSource(Uri.parse(URL),
                dataSourceFactory, extractorsFactory, mHandler, null);
// Prepare the player with the source.
        exoPlayer.prepare(audioSource);
        // Playback begins on its own once buffered; that STATE_READY transition is what calls
        // onPrepared.
        exoPlayer.setPlayWhenReady(true);
        // Initiate the notification
        Intent thisIntent = new Intent(msContext, MainActivity.class);
        // Tapping the notification opens MainActivity; FLAG_UPDATE_CURRENT reuses any existing
        // PendingIntent and updates its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(msContext, 0, thisIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builderNotification = new NotificationCompat.Builder(msContext);
        builderNotification.setSmallIcon(ThemeManager.getNotificationIcon());
        builderNotification.setContentTitle(getString(R.string.app_name));
        builderNotification.setContentText("Playing...");
        builderNotification.setContentIntent(pendingIntent);
        notificationManager.notify(NOTIFICATION_ID, builderNotification.build());
    }

    /**
     * Fallback after an ExoPlayer error: ExoPlayer is released and nulled, then MediaPlayer
     * prepares URL asynchronously. Success comes through onPrepared(MediaPlayer) and failure
     * through onError.
     */
    private void doBackupWithMediaPlayer() {
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
        }


        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            Log.e(TAG, "!!!!!!!!!TRIED WITH MEDIA PLAYER URL=" + URL);
            mediaPlayer.setDataSource(URL);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    return false;
                }
            });
        } catch (Exception e1) {
            e1.printStackTrace();
            // Synchronous failures, such as setDataSource rejecting URL, take the same route as an
            // asynchronous MediaPlayer error, so receivers get the error broadcast.
            onError(mediaPlayer, 0, 0);
        }
    }

    /**
     * Only two callbacks act: the ready state and player errors; the others are empty.
     */
    Player.EventListener mExoPlayerEventListener = new Player.EventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        // Runs each time the player is ready while playWhenReady is true, as after a rebuffer, so
        // onPrepared must stand being called repeatedly.
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Example: (true, STATE_BUFFERING) is ignored, while (true, STATE_READY) calls
            // onPrepared.
            Log.e(TAG, "@@@@@@@@@@@@@@ onPlayerStateChanged playWhenReady=" + playWhenReady + ", playbackState=" + playbackState + " @@@@@@@@@@");
            if (playWhenReady && playbackState == Player.STATE_READY) {
                onPrepared();
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        // Each ExoPlayer error goes straight to the MediaPlayer fallback; the retry counter is not
        // consulted.
        @Override
        public void onPlayerError(ExoPlaybackException error) {
            //Go TO BACKUP - MEDIA PLAYER
            doBackupWithMediaPlayer();
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        @Override
        public void onSeekProcessed() {
        }
    };

    /**
     * Shared success path for both players. If both are already null, as after a stop before the
     * callback, nothing happens. Otherwise it clears retries, sets PLAYING, broadcasts SUCCESS and
     * replaces the metadata thread.
     */
    public void onPrepared() {
        Log.e(TAG, "*****onPrepared");
        if (exoPlayer != null) {
            Log.e(TAG, "onPrepared with exoPlayer");
        }
        if (mediaPlayer != null) {
            Log.e(TAG, "onPrepared with mediaPlayer");
        }

        if (mediaPlayer == null && exoPlayer == null) {
            Log.e(TAG, "onPrepared ---false callback");
        } else {

            isGettingCallbacks = true;

            mCurrRetryTime = 0;

            msPlayerMode = PLAYER_PLAYING;
            Intent intent = new Intent(AUDIO_STREAM_ACTION);
            intent.putExtra("SUCCESS", true);
            sendBroadcast(intent);
            //Start MetaDataDownloader
            if (mMetaDataDownloader != null) {
                Log.e(TAG, "onPrepared --metadownloader STOP!!");
                // The old thread checks this flag only at the top of its loop, so it may finish
                // one more scrape and sleep before it exits.
                mMetaDataDownloader.mIsStopped = true;
                mMetaDataDownloader = null;
            } else {
                Log.e(TAG, "onPrepared --metadownloader is null!!");
            }
            mMetaDataDownloader = new MetaDataDownloader();
            mMetaDataDownloader.start();
        }
    }

    /**
     * Sets STOP and broadcasts the localized error text. Returning false makes MediaPlayer also
     * call onCompletion, which then broadcasts COMPLETED.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "MediaPlayer onError");
        msPlayerMode = PLAYER_STOP;
        Intent intent = new Intent(AUDIO_STREAM_ACTION);
        intent.putExtra("error", getString(R.string.error_streaming));
        sendBroadcast(intent);
        return false;
    }


    /**
     * MediaPlayer has no playWhenReady, so it is started here before the shared success path runs.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        player.start();
        onPrepared();
    }

    /**
     * Integer.parseInt throws NumberFormatException on null or non-numeric text. The number is an
     * absolute STREAM_MUSIC index ("7" sets index 7), and flags 0 show no volume UI.
     */
    private void setVolume(String strVolume) {

        Log.e(TAG, "!!!!!!!!!!setVolume " + strVolume);
        int volume = Integer.parseInt(strVolume);
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    /**
     * Static so it can be called without an instance. It releases and nulls both players and sets
     * STOP, but leaves the metadata thread, the notification and broadcasts to stopPlayer.
     */
    public static void quicklyStopPlayer() {
        Log.e(TAG, "quicklyStopPlayer");
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        msPlayerMode = PLAYER_STOP;
    }

    /**
     * Full stop: flags the metadata thread, removes the notification, sets STOP and calls
     * stopSelf, whose onDestroy releases the players; the STOPPED broadcast then tells receivers.
     */
    private void stopPlayer() {
        Log.e(TAG, "*****stopPlayer******");
        if (mMetaDataDownloader != null) {
            Log.e(TAG, "stopPlayer --metadownloader STOP!!");
            mMetaDataDownloader.mIsStopped = true;
            mMetaDataDownloader = null;
        } else {
            Log.e(TAG, "stopPlayer --metadownloader is null!!");
        }
        notificationManager.cancel(NOTIFICATION_ID);
        msPlayerMode = PLAYER_STOP;
        stopSelf();
        Intent intent = new Intent(AUDIO_STREAM_ACTION);
        intent.putExtra("STOPPED", true);
        sendBroadcast(intent);
    }

    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        // Releases whichever player is still held when the service ends.
        quicklyStopPlayer();
    }

    /**
     * Loops until mIsStopped: each pass scrapes URL with a fresh ShoutCastScraper, broadcasts
     * every returned Stream on METADATA_ACTION, then sleeps.
     */
    private class MetaDataDownloader extends Thread {
        public boolean mIsStopped = false;

        public MetaDataDownloader() {
            super();
        }

        @Override
        public void run() {
            // Thread.run does nothing here, since no Runnable was passed to the constructor.
            super.run();
            while (!mIsStopped) {
                Log.e(TAG, "**MetaDataDownloader*** mIsStopped=" + mIsStopped);
                Scraper scraper = new ShoutCastScraper();
                try {
                    // A malformed URL raises URISyntaxException; both exceptions are printed and
                    // the loop continues after the sleep.
                    List<Stream> streamsCast = scraper.scrape(new URI(URL));
                    for (Stream stream : streamsCast) {
                        mLastStream = stream;
                        Log.e(TAG, stream.toString());
                        Intent intent = new Intent(METADATA_ACTION);
                        intent.putExtra("stream", stream);
                        sendBroadcast(intent);
                    }
                } catch (ScrapeException e1) {
                    e1.printStackTrace();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                try {
                    // Scrapes are 5,000 ms apart, so a title change shows up about 5 s late plus
                    // the scrape time.
                    Thread.sleep(5000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
            Log.e(TAG, "@@@@**MetaDataDownloader*** mIsStopped=" + mIsStopped);
        }

    }

    /**
     * isPreviouslyPlaying records whether a call interrupted playback. onDestroy does not
     * unregister this listener, so after stopPlayer ends the service, an idle state can still
     * restart it.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        private boolean isPreviouslyPlaying;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.e(TAG, "#########################CALL_STATE_IDLE########################");
                    // The restart intent has no "retry" extra, so onStartCommand resets the retry
                    // count and streams URL from scratch.
                    if (isPreviouslyPlaying) {
                        Log.e(TAG, "-play now!!!!!");
                        isPreviouslyPlaying = false;
                        Intent intent = new Intent(MyAudioService.this, MyAudioService.class);
                        intent.setAction(AUDIO_STREAM_ACTION);
                        startService(intent);
                    } else {
                        Log.e(TAG, "-previous not play!!!!!");
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.e(TAG, "#######################CALL_STATE_OFFHOOK##################");
                    // Called from the listener's own instance or an earlier one; stopPlayer runs
                    // on msAudioService, the newest instance.
                    if (msPlayerMode != PLAYER_STOP) {
                        Log.e(TAG, "-stop player");
                        isPreviouslyPlaying = true;
                        quicklyStopPlayer();
                        msAudioService.stopPlayer();
                    } else {
                        Log.e(TAG, "-not playing. ignore");
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.e(TAG, "#####################CALL_STATE_RINGING#####################");
                    // Trace: ringing while playing sets the flag, off-hook then sees STOP and
                    // keeps it, and idle restarts playback. Ringing while stopped clears any stale
                    // flag.
                    if (msPlayerMode != PLAYER_STOP) {
                        Log.e(TAG, "-stop player");
                        isPreviouslyPlaying = true;
                        quicklyStopPlayer();
                        msAudioService.stopPlayer();
                    } else {
                        Log.e(TAG, "-not playing. ignore");
                        isPreviouslyPlaying = false;
                    }
                    break;
                default:
                    Log.e(TAG, "#######################" + state + "##################");
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };


    /**
     * Devices without a telephony service return null, and then call handling is skipped.
     */
    private void setPhoneListener() {
        Log.e(TAG, "setPhoneListener");
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * Also reached after onError, because onError returns false.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.e(TAG, "##########onCompletion##########");
        Intent intent = new Intent(AUDIO_STREAM_ACTION);
        intent.putExtra("COMPLETED", true);
        sendBroadcast(intent);
    }
}
