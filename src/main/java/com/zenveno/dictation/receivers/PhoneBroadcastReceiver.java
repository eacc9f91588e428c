/*
 * Filters phone-state broadcasts and forwards every ringing or off-hook change to the
 * PhoneReceiver given at construction.
 */
package com.zenveno.dictation.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Tells the phone receiver about a ringing or answered call, so that playback and recording stop.
 */
public class PhoneBroadcastReceiver extends BroadcastReceiver {

    /**
     * The callback target, fixed in the constructor.
     */
    PhoneReceiver phoneReceiver = null;

    public PhoneBroadcastReceiver(PhoneReceiver receiver) {
        phoneReceiver = receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with other actions are ignored.
        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // The idle state (a call ended) needs no action.
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            // Called for ringing and for off-hook. An outgoing call goes straight to off-hook, so
            // it also stops audio.
            phoneReceiver.phoneCall();
        }
    }
}
