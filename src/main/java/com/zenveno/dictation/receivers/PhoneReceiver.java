/*
 * Callback notified when a phone call event occurs.
 */
package com.zenveno.dictation.receivers;

public interface PhoneReceiver {
    public void phoneCall();
}
