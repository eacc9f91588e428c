/*
 * Describes the _123dictate sharing target by supplying an identifier, icon and title. It rebuilds
 * a _123dictateProfile from a stored uuid and creates the worker that uploads dictations for a
 * profile.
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

public class _123dictateProvider extends Provider {

	public _123dictateProvider(Context context) {
		super(context);
	}

	/**
	 * The identifier is the name of the Plugins._123DICTATE constant.
	 */
	@Override
	public String getProviderId() {
		return Plugins._123DICTATE.name();
	}

	@Override
	public Drawable getIconDrawable() {
		return DrawableUtil.getDrawableFromResource(context,
				R.drawable.d123dictate);
	}

	@Override
	public String getTitle() {
		return context.getString(R.string.new123dictateProfile);
	}

/**
 * Builds a new profile on each call, so its constructor rereads the stored settings and seeds any
 * missing host and port keys.
 */
@Override
public Profile getProfileFromUUID(String uuid) {
	return new _123dictateProfile(this, uuid);
}

@Override
public SharingWorker getSharingWorker(Profile profile, List<Dictation> dictations) {
	return new _123dictateWorker(profile, dictations);
}

}
