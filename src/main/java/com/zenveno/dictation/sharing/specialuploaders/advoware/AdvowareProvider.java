/*
 * Registers this destination with the sharing framework. It identifies itself by the plugin enum
 * constant name, recreates an AdvowareProfile from a stored uuid, and creates an AdvowareWorker
 * for a profile and its list of dictations.
 */
package com.zenveno.dictation.sharing.specialuploaders.advoware;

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

public class AdvowareProvider extends Provider {

	@Override
	public String getProviderId() {
		return Plugins.ADVOWARE.name();
	}

	@Override
	public Drawable getIconDrawable() {
		return DrawableUtil.getDrawableFromResource(context, R.drawable.provadvoware2x);
	}

    public AdvowareProvider(final Context context) {
		super(context);
	}

	@Override
	public Profile getProfileFromUUID(final String uuid) {
		return new AdvowareProfile(this, uuid);
	}

	@Override
	public String getTitle() {
		// Uses the provider id itself, the enum constant name, as the title, rather than filling a
		// localized template.
		return getProviderId();
	}

	@Override
	public SharingWorker getSharingWorker(final Profile profile,
			final List<Dictation> dictationList) {
		return new AdvowareWorker(profile, dictationList);
	}

}
