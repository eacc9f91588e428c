/*
 * Adds the SYNAPSE sharing destination to the Provider framework. It names the plugin, supplies
 * its icon and title, builds a SynapseProfile for a stored uuid, and passes a profile and the
 * chosen dictations to a SynapseWorker for upload.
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

public class SynapseProvider extends Provider {

	public SynapseProvider(Context context) {
		super(context);
	}

	public String getProviderId() {
		return Plugins.SYNAPSE.name();
	}

	public Drawable getIconDrawable() {
		return DrawableUtil.getDrawableFromResource(context, R.drawable.synapse);
	}

	/**
	 * Builds a new SynapseProfile on every call; this class caches none.
	 */
	public Profile getProfileFromUUID(String uuid) {
		return new SynapseProfile(this, uuid);
	}

	@Override
	public String getTitle() {
		// Uses its own string resource rather than the '$1' template that the other providers fill
		// in.
		return context.getString(R.string.newSynapseProfile);
	}
	@Override
	public SharingWorker getSharingWorker(Profile profile, List<Dictation> dictations) {
		return new SynapseWorker(profile, dictations);
	}

}
