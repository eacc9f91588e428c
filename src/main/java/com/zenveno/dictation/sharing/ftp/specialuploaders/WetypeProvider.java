/*
 * Describes the Wetype sharing target by supplying an identifier, icon and title. It rebuilds a
 * WetypeProfile from a stored uuid and pairs a profile with a WetypeWorker for a list of
 * dictations.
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

public class WetypeProvider extends Provider {

	public WetypeProvider(Context context) {
		super(context);
	}

	/**
	 * The identifier is the name of the Plugins.WETYPE constant.
	 */
	@Override
	public String getProviderId() {
		return Plugins.WETYPE.name();
	}

	@Override
	public Drawable getIconDrawable() {
		return DrawableUtil
				.getDrawableFromResource(context, R.drawable.wetype);
	}

	@Override
	public String getTitle() {
		return context.getString(R.string.newWetypeProfile);
	}

	/**
	 * Each call constructs a fresh profile, which rereads its settings from shared preferences.
	 */
	@Override
	public Profile getProfileFromUUID(String uuid) {
		return new WetypeProfile(this, uuid);
	}

	@Override
	public SharingWorker getSharingWorker(Profile profile, List<Dictation> dictations) {
		return new WetypeWorker(profile, dictations);
	}

}
