package com.quaberio.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the service's broadcasts while the test runs the main looper.
 */
public class Broadcasts extends BroadcastReceiver {
    public final List<Intent> received = new ArrayList<>();

    public Broadcasts(Context context) {
        IntentFilter filter = new IntentFilter(MyAudioService.AUDIO_STREAM_ACTION);
        filter.addAction(MyAudioService.METADATA_ACTION);
        context.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /**
     * Runs the main looper until a broadcast has come whose extra under key shows text.
     */
    public Intent await(String key, String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            Intent intent = find(key, text);
            if (intent != null) {
                return intent;
            }
        }
        throw new AssertionError("No broadcast with " + key + " " + text + " in " + received);
    }

    /**
     * Runs the main looper, then gives the first broadcast whose extra under key shows text.
     */
    public Intent find(String key, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent : received) {
            if (intent.hasExtra(key) && String.valueOf(intent.getExtras().get(key)).contains(text)) {
                return intent;
            }
        }
        return null;
    }
}
