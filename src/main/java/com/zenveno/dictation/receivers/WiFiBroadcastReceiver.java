/*
 * Reports WiFi state whenever a registered broadcast arrives. It asks the system for the currently
 * active network rather than reading the intent. The receiver gets true only when that network is
 * WiFi.
 */
package com.zenveno.dictation.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class WiFiBroadcastReceiver extends BroadcastReceiver {

    WiFiReceiver wifiReceiver = null;

    public WiFiBroadcastReceiver(WiFiReceiver receiver) {
        wifiReceiver = receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the default active network is examined, so a WiFi link that is not the active one
        // reports false.
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network means no WiFi connection
        boolean connected = info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
        wifiReceiver.wifiConnectionChanged(connected);
    }
}
