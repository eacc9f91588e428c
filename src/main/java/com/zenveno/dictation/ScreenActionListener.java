/*
 * Keeps a single static flag in step with the system's screen-off and screen-on broadcasts, so
 * other code can read the screen state without asking the system.
 */
package com.zenveno.dictation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tracks whether the screen is on. DictationActivity only disables the audio engine on pause
 * while the screen is on, so a recording keeps running when the screen is switched off.
 */
public class ScreenActionListener extends BroadcastReceiver {

    /**
     * True while the screen is on; the screen is on when the app starts.
     */
    public static boolean screenActionOn = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action leaves the flag as it is.
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            screenActionOn = false;
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            screenActionOn = true;
        }
    }
}
