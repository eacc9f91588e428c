/*
 * Turns sharing broadcasts into calls on a SharingReceiver. The event type is read by name from
 * the EVENTKEY extra, and the message defaults to an empty string. Optional dictation and plugin
 * ids are resolved through their managers into a Dictation and a Profile, which stay null when the
 * id is absent. Each event then calls exactly one receiver method with the extras it needs. Event
 * names with no branch, such as MESSAGE, are accepted but ignored.
 */
package com.zenveno.dictation.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.model.DictationManager;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.SharingManager;

public class SharingBroadcastReceiver extends BroadcastReceiver {

    /**
     * Set once by the constructor; every received event is forwarded to it.
     */
    SharingReceiver sharingReceiver = null;

    public SharingBroadcastReceiver(SharingReceiver sharingReceiver) {
        this.sharingReceiver = sharingReceiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Enum valueOf throws on an unknown name and on null, so every broadcast must carry a
        // valid EVENTKEY.
        SharingEvent sharingEvent = SharingEvent.valueOf(intent.getExtras().getString(SharingEvent.EVENTKEY.name()));

        String message = intent.getExtras().getString(SharingEvent.MESSAGE.name());

        // Callers always get a non-null message, even when the sender put none in.
        if (message == null) {
            message = "";
        }

        // These ids are read under fixed literal keys, not under the DICTATIONID or PROFILEID enum
        // names.
        String dictationId = intent.getExtras().getString("com.zenveno.dictation.dictationid");
        String pluginId = intent.getExtras().getString("com.zenveno.dictation.plugin_");

        Dictation dictation=null;
        Profile profile=null;
        if(dictationId!=null) {
            DictationManager dictationManager = new DictationManager(context);
            dictation = dictationManager.getDictation(dictationId);
        }
        // A new manager is created for each broadcast, so lookups reflect what is stored at
        // receive time.
        if(pluginId!=null) {
            SharingManager sharingManager = new SharingManager(context);
            profile = sharingManager.getProfile(pluginId);
        }

        if (sharingEvent.equals(SharingEvent.CANCELLED)) {
            sharingReceiver.onCancelReceived(message);
        } else if (sharingEvent.equals(SharingEvent.AUDIOEXPORTPROGRESS)) {
            // Missing int extras read as 0, so a broadcast without a count reports zero remaining
            // services.
            int progress = intent.getExtras().getInt(SharingEvent.AUDIOEXPORTPROGRESS.name());
            int count = intent.getExtras().getInt(SharingEvent.SHARINGSERVICECOUNT.name());
            sharingReceiver.onAudioExportProgressUpdateReceived(progress, count, dictation, profile);
        } else if (sharingEvent.equals(SharingEvent.SHARINGPROGRESS)) {
            int progress = intent.getExtras().getInt(SharingEvent.SHARINGPROGRESS.name());
            int count = intent.getExtras().getInt(SharingEvent.SHARINGSERVICECOUNT.name());
            sharingReceiver.onSharingProgressUpdateReceived(progress, count, dictation, profile);
        } else if (sharingEvent.equals(SharingEvent.FAILED)) {
            String stacktrace = intent.getExtras().getString(SharingEvent.STACKTRACE.name());
            String details = intent.getExtras().getString(SharingEvent.DETAILS.name());
            // Reads false when the extra is absent.
            boolean offerSupportEmail = intent.getExtras().getBoolean(SharingEvent.OFFERSUPPORTEMAIL.name());
            sharingReceiver.onFailedReceived(message, stacktrace, details, offerSupportEmail);
        } else if (sharingEvent.equals(SharingEvent.FINISHED)) {
            // FINISHED requires the plugin id extra, because the profile is dereferenced here;
            // ManagedSharingWorker sets it.
            sharingReceiver.onFinishReceived(message,profile.isIntentHandled());
        } else if (sharingEvent.equals(SharingEvent.SHARINGSTARTED)) {
            sharingReceiver.onSharingStartedReceived();
        }

    }
}
