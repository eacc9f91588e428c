/*
 * Static on/off switch around debug logging, so log calls anywhere cost only a flag check while
 * logging is off.
 */
package com.zenveno.dictation.utils;

import android.content.Context;
import android.util.Log;

/**
 * Debug log of the app, written to android.util.Log while loggingEnabled is set
 * (DictationApplication sets it on start).
 */
public class Logger {

    public static boolean loggingEnabled = false;

    public static void log(String tag, String msg, Context context) {
        if (loggingEnabled) {
            Log.d(tag, msg);
        }
    }
}
