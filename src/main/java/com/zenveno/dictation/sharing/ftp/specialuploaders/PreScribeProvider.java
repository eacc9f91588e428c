/*
 * Plugs this FTP uploader into the sharing framework. It identifies itself by Plugins.PRESCRIBE
 * and takes its icon and title from resources. It rebuilds a PreScribeProfile from a stored uuid
 * and pairs a profile with a list of dictations in a PreScribeWorker.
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

public class PreScribeProvider extends Provider {

	public PreScribeProvider(Context context) {
		super(context);
	}

	@Override
	public String getProviderId() {
		return Plugins.PRESCRIBE.name();
	}

	@Override
	public Drawable getIconDrawable() {
		return DrawableUtil.getDrawableFromResource(this.context, R.drawable.prescribe);
	}

	/**
	 * Each call builds a fresh profile, which reads preferences and may seed the port entry, so
	 * the result reflects the currently saved settings.
	 */
	@Override
	public Profile getProfileFromUUID(String uuid) {
		return new PreScribeProfile(this, uuid);
	}

	@Override
	public String getTitle() {
		return this.context.getString(R.string.newPrescribeProfile);
	}

	@Override
	public SharingWorker getSharingWorker(Profile profile, List<Dictation> dictations) {
		return new PreScribeWorker(profile, dictations);
	}
}
