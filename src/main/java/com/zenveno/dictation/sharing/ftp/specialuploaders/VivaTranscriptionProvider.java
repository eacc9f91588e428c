/*
 * Adds the VIVATRANSCRIPTION destination to the sharing framework. It supplies a Plugins id, an
 * icon and a title, a VivaTranscriptionProfile for each stored uuid, and a VivaTranscriptionWorker
 * that uploads a profile's dictations.
 */
package com.zenveno.dictation.sharing.ftp.specialuploaders;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.zenveno.dictation.Plugins;
import com.zenveno.dictation.R;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.sharing.DrawableUtil;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.Provider;
import com.zenveno.dictation.sharing.SharingWorker;

import java.util.List;

public class VivaTranscriptionProvider extends Provider {

	public VivaTranscriptionProvider(Context context) {
		super(context);
	}

	public String getProviderId() {
		return Plugins.VIVATRANSCRIPTION.name();
	}

	public Drawable getIconDrawable() {
		return DrawableUtil.getDrawableFromResource(context, R.drawable.vivatranscription);
	}

	public Profile getProfileFromUUID(String uuid) {
		return new VivaTranscriptionProfile(this, uuid);
	}

	@Override
	public String getTitle() {
		// Fills the shared title template by replacing each literal '$1' with the plugin
		// constant's toString() text; the regex escapes the dollar sign.
		return context.getString(R.string.newSharingDestinationProfile).replaceAll("\\$1", Plugins.VIVATRANSCRIPTION.toString());
	}
	@Override
	public SharingWorker getSharingWorker(Profile profile, List<Dictation> dictations) {
		return new VivaTranscriptionWorker(profile, dictations);
	}

}
