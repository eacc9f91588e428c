/*
 * Shares dictations by moving each dictation's file into the profile's wave directory and opening
 * a chooser, so the user picks a mail app that sends them. The intent carries the subject and text
 * from the EmailProfile, the recipient when one is set, and content URIs for the moved files.
 * startWorker returns right after starting the chooser, mapping each dictation to its new file,
 * without learning whether a mail was sent.
 */
package com.zenveno.dictation.sharing.email;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.zenveno.dictation.Constants;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.SharingWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmailWorker extends SharingWorker
{
    public EmailWorker(Profile p_profile, List<Dictation> p_dictationList)
    {
        super(p_profile, p_dictationList);
    }

    @Override
	public void testConfiguration(Profile p_profile) {
		
	}
    
    @Override
    public Integer getPriority()
    {
        return Constants.USER_INTERACTION_PRIORITY;
    }

    @Override
    public boolean needsNetwork()
    {
        return false;
    }

	@Override
	public void cancelTest() {
		
	}

	@Override
	public void finish() {
		
	}

	@Override
	public Map<Dictation, File> startWorker()
    {
        Map<Dictation, File> sharingResults = new HashMap<Dictation, File>();

        // Casts without a check, so the profile must be an EmailProfile.
        EmailProfile p = (EmailProfile) profile;
        // build email intent
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("plain/text");

        // The checks run in order: index 0 is read only when it exists, and its length only when
        // it is not null. The constructor's default [""] fails the last check, leaving EXTRA_EMAIL
        // unset.
        if (p.getRecipient().length > 0 && p.recipient[0] != null && p.recipient[0].length() > 0) 
        {
        	intent.putExtra(android.content.Intent.EXTRA_EMAIL, p.recipient);
        }
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, p.subject);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, p.text);
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (Dictation d : this.dictations)
        {
            File target = new File(profile.getWaveDir(), profile.getWaveFileName(d));
            d.getDictationFile(profile).renameTo(target);
            sharingResults.put(d, target);
            // The authority must match a FileProvider declared for the app, or getUriForFile
            // throws IllegalArgumentException.
            uris.add(FileProvider.getUriForFile(context, "com.zenveno.dictation.sharing.fileprovider", target));
        }
		
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        // Intent.createChooser
        Intent chooser = Intent.createChooser(intent, "Send your email in:");
        // Needed to start an activity from a context that may not be an activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.profile.getContext().startActivity(chooser);
        return sharingResults;
    }    
}
