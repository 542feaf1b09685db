/*
 * Launches MainActivity, checks the service intent it sent, then creates MyAudioService from that
 * same intent so playback runs the app's real start path against the local server. Waiting on
 * Broadcasts idles the main looper, which delivers the states the player posts and the service's
 * broadcasts. A second launch while playing must start nothing.
 */
package com.quaberio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.quaberio.data.SharedData;
import com.quaberio.ebsfm.R;
import com.quaberio.service.Broadcasts;
import com.quaberio.service.MyAudioService;

import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import shoutcast.ShoutCastServer;

/**
 * Also the app's start run: opens the app as Android would, with the ShoutCast stand-in where the
 * stream setting points, and prints the service's log, the notification and the now playing.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void openingTheAppPlaysTheStation() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // The server takes the port and path of stream_url, so the activity's address reaches it
        // unchanged; URI.toString gives back the parsed string, as the check on URL needs.
        URI setting = URI.create(app.getString(R.string.stream_url));
        ShoutCastServer station = new ShoutCastServer(setting.getPort(), setting.getPath(), "Morning show");
        Broadcasts broadcasts = new Broadcasts(app);
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            // Taking this intent off the queue lets the later null check see only what the second
            // launch started.
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(MyAudioService.class.getName(), started.getComponent().getClassName());
            assertEquals(SharedData.AUDIO_STREAM_ACTION, started.getAction());
            assertEquals(setting.toString(), MyAudioService.URL);

            ServiceController<MyAudioService> service =
                    Robolectric.buildService(MyAudioService.class, started).create().startCommand(0, 1);
            broadcasts.await("SUCCESS", "true");
            Notification notification = shadowOf(app.getSystemService(NotificationManager.class))
                    .getNotification(MyAudioService.NOTIFICATION_ID);
            System.out.println("Notification: " + notification.extras.get(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.get(Notification.EXTRA_TEXT));
            System.out.println("Now playing: " + broadcasts.await("stream", "Morning show").getExtras().get("stream"));

            Robolectric.buildActivity(MainActivity.class).setup();
            // Null means MainActivity saw the stream playing and skipped startService.
            assertNull(shadowOf(app).getNextStartedService());
            service.get().onStartCommand(new Intent(SharedData.STOP_ACTION), 0, 2);
        } finally {
            // The players are static, so they are dropped even when an assertion fails, before the
            // server stops under them.
            MyAudioService.quicklyStopPlayer();
            station.stop();
        }
    }
}
