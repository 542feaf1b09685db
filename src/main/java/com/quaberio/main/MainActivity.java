package com.quaberio.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quaberio.data.SharedData;
import com.quaberio.ebsfm.R;
import com.quaberio.service.MyAudioService;

public class MainActivity extends Activity {

    /**
     * Starts the station's stream, unless it is already loading or playing, as when the
     * notification opens the app.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!MyAudioService.isMediaPlaying()) {
            MyAudioService.URL = getString(R.string.stream_url);
            Intent intent = new Intent(this, MyAudioService.class);
            intent.setAction(SharedData.AUDIO_STREAM_ACTION);
            startService(intent);
        }
    }
}
