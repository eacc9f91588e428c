package com.zenveno.dictation.sharing;

import android.annotation.TargetApi;
import android.app.NotificationChannel;

public final class NotificationChannelHelper {

    public static void prepare() {

    }

    /**
     * NotificationChannel exists only from API 26. Call this only behind an SDK_INT >= O check, as
     * the watchdog does.
     */
    public static @TargetApi(26)
    NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
