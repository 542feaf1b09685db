package com.quaberio.theme;

import com.quaberio.ebsfm.R;

public class ThemeManager {

    /**
     * The small icon of the playback notification.
     */
    public static int getNotificationIcon() {
        return R.drawable.ic_notification;
    }
}
