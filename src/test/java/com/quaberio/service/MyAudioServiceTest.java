package com.quaberio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.quaberio.ebsfm.R;
import com.quaberio.main.MainActivity;
import com.quaberio.theme.ThemeManager;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import shoutcast.ShoutCastServer;

@RunWith(RobolectricTestRunner.class)
public class MyAudioServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private ShoutCastServer station;
    private Broadcasts broadcasts;
    private ServiceController<MyAudioService> controller;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes a free port; only /stream and /7.html are served, so another path such as
        // /missing gets a 404.
        station = new ShoutCastServer(0, "/stream", "First song");
        broadcasts = new Broadcasts(app);
    }

    /**
     * Stops by intent so the notification and metadata thread end, then drops static players left
     * by a failed test, and only then the server.
     */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.get().onStartCommand(new Intent(MyAudioService.STOP_ACTION), 0, 99);
        }
        MyAudioService.quicklyStopPlayer();
        station.stop();
    }

    /**
     * The intent carries no address, so URL must be set before startCommand.
     */
    private void start(String url) {
        MyAudioService.URL = url;
        controller = Robolectric.buildService(MyAudioService.class, new Intent(MyAudioService.AUDIO_STREAM_ACTION))
                .create().startCommand(0, 1);
    }

    /**
     * Returns only after a SUCCESS broadcast, or fails after the wait in Broadcasts.
     */
    private MyAudioService play(String url) throws Exception {
        start(url);
        broadcasts.await("SUCCESS", "true");
        return controller.get();
    }

    @Test
    public void streamActionPlaysTheStationWithItsNotification() throws Exception {
        MyAudioService service = play(station.url("/stream"));
        assertTrue(broadcasts.received.indexOf(broadcasts.find("SHOW_LOADING", "true"))
                < broadcasts.received.indexOf(broadcasts.find("SUCCESS", "true")));
        assertTrue(MyAudioService.isMediaPlaying());
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(MyAudioService.NOTIFICATION_ID);
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Playing...", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ThemeManager.getNotificationIcon(), notification.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // A null intent, as in a sticky restart, must return START_STICKY without loading again;
        // find only idles the looper so a second SHOW_LOADING sent within the 200 ms would be
        // counted.
        assertEquals(MyAudioService.START_STICKY, service.onStartCommand(null, 0, 3));
        Thread.sleep(200);
        broadcasts.find("SHOW_LOADING", "true");
        assertEquals(1, broadcasts.received.stream().filter(intent -> intent.hasExtra("SHOW_LOADING")).count());
    }

    @Test
    public void aFailingStreamFallsBackToMediaPlayer() throws Exception {
        // The 404 makes the player report an error, so the service announces error_streaming and
        // never plays.
        start(station.url("/missing"));
        broadcasts.await("error", app.getString(R.string.error_streaming));
        assertNull(broadcasts.find("SUCCESS", "true"));
        assertFalse(MyAudioService.isMediaPlaying());

        String refused;
        // Closing the bound socket leaves a free port that refuses connections, so ExoPlayer fails
        // to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            refused = "http://127.0.0.1:" + socket.getLocalPort() + "/stream";
        }
        // The shadow MediaPlayer plays only registered sources: this one lasts 1000 ms with no
        // preparation delay, so idling 2 s runs it to its end and the COMPLETED broadcast.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(refused), new ShadowMediaPlayer.MediaInfo(1000, 0));
        play(refused);
        assertTrue(MyAudioService.mediaPlayer.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        broadcasts.await("COMPLETED", "true");
        // A new stream request must release the finished MediaPlayer at once.
        controller.get().onStartCommand(new Intent(MyAudioService.AUDIO_STREAM_ACTION), 0, 2);
        assertNull(MyAudioService.mediaPlayer);
    }

    @Test
    public void nowPlayingFollowsTheStation() throws Exception {
        // With no status page the scraper fails, so no stream broadcast is sent while playback
        // goes on; empty text matches any stream extra.
        station.setSong(null);
        play(station.url("/stream"));
        Thread.sleep(1500);
        assertNull(broadcasts.find("stream", ""));
        assertTrue(MyAudioService.isMediaPlaying());

        station.setSong("First song");
        broadcasts.await("stream", "First song");
        assertTrue(MyAudioService.mLastStream.toString().contains("First song"));
        station.setSong("Second song, live");
        // Stream.toString puts a comma after the song, so this matches only if the whole title
        // came through with its own comma: the status line is split into at most seven fields.
        broadcasts.await("stream", "song=Second song, live,");
    }

    @Test
    public void volumeActionSetsTheMusicVolume() {
        Intent intent = new Intent(MyAudioService.AUDIO_VOLUME_ACTION).putExtra("VOLUME", "7");
        // Not kept in controller, so tearDown does not stop this service.
        Robolectric.buildService(MyAudioService.class, intent).create().startCommand(0, 1);
        assertEquals(7, app.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void stopActionStopsEverything() throws Exception {
        MyAudioService service = play(station.url("/stream"));
        // Read before STOP_ACTION so the same thread can be joined; stopping must end it within 7
        // s.
        Thread metadata = MyAudioService.mMetaDataDownloader;
        service.onStartCommand(new Intent(MyAudioService.STOP_ACTION), 0, 2);
        broadcasts.await("STOPPED", "true");
        assertNull(shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(MyAudioService.NOTIFICATION_ID));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(MyAudioService.isMediaPlaying());
        metadata.join(7000);
        assertFalse(metadata.isAlive());
    }

    @Test
    public void callsStopThePlayerAndIdleRestartsIt() throws Exception {
        play(station.url("/stream"));
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // Ringing while playing stops playback and clears exoPlayer; idle then asks for a restart
        // through startService, which the shadow only queues, and play has queued nothing before
        // it.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        broadcasts.await("STOPPED", "true");
        assertFalse(MyAudioService.isMediaPlaying());
        assertNull(MyAudioService.exoPlayer);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(MyAudioService.AUDIO_STREAM_ACTION, restart.getAction());
        assertEquals(MyAudioService.class.getName(), restart.getComponent().getClassName());

        // Nothing was playing when this call came, so idle restarts nothing.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertNull(shadowOf(app).getNextStartedService());

        play(station.url("/stream"));
        // A call that stopped playback, then a manual restart and STOP_ACTION, must leave no
        // restart for idle.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        play(station.url("/stream"));
        controller.get().onStartCommand(new Intent(MyAudioService.STOP_ACTION), 0, 2);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void quickStopDropsThePlayersSilently() throws Exception {
        // No status page means no stream broadcasts, so the count can change only through the
        // quick stop, which must send none.
        station.setSong(null);
        play(station.url("/stream"));
        int before = broadcasts.received.size();
        MyAudioService.quicklyStopPlayer();
        Thread.sleep(500);
        broadcasts.find("SUCCESS", "true");
        assertNull(MyAudioService.exoPlayer);
        assertNull(MyAudioService.mediaPlayer);
        assertFalse(MyAudioService.isMediaPlaying());
        assertEquals(before, broadcasts.received.size());
    }

    @Test
    public void createDirectoryMakesFoldersOrSaysWhy() throws Exception {
        File nested = new File(folder.getRoot(), "a/b/c");
        MyAudioService.createDirectory(nested.getPath());
        assertTrue(nested.isDirectory());
        MyAudioService.createDirectory(nested.getPath());

        File plain = folder.newFile("plain");
        try {
            // A path under a plain file can't be made, and the exception says why in this message.
            MyAudioService.createDirectory(new File(plain, "sub").getPath());
            throw new AssertionError("no exception");
        } catch (Exception e) {
            assertEquals("Please insert sd card", e.getMessage());
        }
    }
}
