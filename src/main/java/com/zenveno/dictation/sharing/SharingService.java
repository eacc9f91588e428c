/*
 * An IntentService that reads a profile id and a dictation id from the intent extras, looks each
 * one up through SharingManager and DictationManager, then stops itself.
 */
package com.zenveno.dictation.sharing;

import android.app.IntentService;
import android.content.Intent;

import com.zenveno.dictation.model.DictationManager;

public class SharingService extends IntentService {

    public SharingService() {
        super("Sharing Service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	// getExtras returns null when the intent has no extras, so this line needs the intent to
    	// carry extras.
    	String profileId = intent.getExtras().getString("com.zenveno.dictation.profileid");
    	String dictationId = intent.getExtras().getString("com.zenveno.dictation.dictationid");
    	SharingManager sharingManager = new SharingManager(this);
    	sharingManager.getProfile(profileId);
    	
    	DictationManager dictationManager = new DictationManager(this);
    	dictationManager.getDictation(dictationId);
    	stopSelf();
    }

}
