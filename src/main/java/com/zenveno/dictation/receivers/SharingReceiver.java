/*
 * One callback for each sharing event decoded by SharingBroadcastReceiver. In the progress
 * callbacks, the dictation and profile are null when the broadcast carried no matching id. The
 * message is never null, because the receiver substitutes an empty string.
 */
package com.zenveno.dictation.receivers;

import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.sharing.Profile;

public interface SharingReceiver {
    void onCancelReceived(String message);
    void onAudioExportProgressUpdateReceived(int progress, int count, Dictation dictation, Profile profile);
    void onSharingProgressUpdateReceived(int progress, int count, Dictation dictation, Profile profile);
    void onFailedReceived(String message, String stacktrace, String messageDetails, boolean offerSupportEmail);
    void onFinishReceived(String message, boolean intentHandled);
    void onSharingStartedReceived();
}
