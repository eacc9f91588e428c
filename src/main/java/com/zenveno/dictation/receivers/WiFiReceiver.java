/*
 * Callback receiving whether the active network is WiFi.
 */
package com.zenveno.dictation.receivers;

public interface WiFiReceiver {
    void wifiConnectionChanged(boolean connected);
}
