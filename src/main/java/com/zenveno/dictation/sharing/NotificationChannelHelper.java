/*
 * Wraps the construction of a NotificationChannel, which exists only from API 26; create only
 * builds the channel and leaves registering it to the caller.
 */
package com.zenveno.dictation.sharing;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.os.Build;

public final class NotificationChannelHelper {

    public static void prepare() {

    }

    public static @TargetApi(Build.VERSION_CODES.O)
    NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
