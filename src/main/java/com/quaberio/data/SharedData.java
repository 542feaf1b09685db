/*
 * Gathers app-wide settings as static constants: broadcast action names, the default theme read
 * from the generated build config, the splash colour and logo, and two timing intervals in
 * milliseconds.
 */
package com.quaberio.data;

import android.graphics.Color;

import com.quaberio.ebsfm.BuildConfig;
import com.quaberio.ebsfm.R;

public class SharedData {


    public static final String YOUTUBE_DEVELOPER_KEY = "YOUR_YOUTUBE_DEVELOPER_KEY";
    public static final String METADATA_ACTION = "suaragiri.METADATA";
    public static final String AUDIO_STREAM_ACTION = "suaragiri.AUDIO_STREAM";
    public static final String AUDIO_VOLUME_ACTION = "suaragiri.AUDIO_VOLUME_ACTION";
    public static final String STOP_ACTION = "suaragiri.STOP_ACTION";
    public static final int DEFAULT_THEME= BuildConfig.DEFAULT_THEME;
    public static final int SPLASH_BG_COLOR= Color.parseColor("#84408b");
    /**
     * 1000 × 60 × 5 = 300,000 ms.
     */
    public static final long AUTO_UPDATE=1000*60*5;//5 mins liao ambik one time
    /**
     * 1000 × 5 = 5,000 ms between banner slides.
     */
    public static final long AUTO_SLIDE_BANNER_TIME=1000*5;//lokan ganti button Slide Kek Banner atas, one time
    public static final int SPLASH_LOGO = R.drawable.logo_splash;



}
