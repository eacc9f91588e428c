/*
 * Provider that builds the profile and worker types of its plugin and supplies its id, icon and
 * title. Each profile is created from its uuid, and uploads are handed to LegalTypistWorker.
 */
package com.zenveno.dictation.sharing.sftp.specialuploaders;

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

public class LegalTypistProvider extends Provider{

	public LegalTypistProvider(Context context) {
		super(context);
	}

	@Override
	public String getProviderId() {
		// The Plugins constant's name serves as the id for this provider.
		return Plugins.LEGALTYPIST.name();
	}


	@Override
	public Drawable getIconDrawable() {
		return DrawableUtil.getDrawableFromResource(context, R.drawable.legaltypist);
	}

	@Override
	public Profile getProfileFromUUID(String uuid) {
		// A new profile per call, reading the settings stored under that uuid.
		return new LegalTypistProfile(this, uuid);
	}

	@Override
	public String getTitle() {
		// The $1 in the resource text becomes the Plugins constant's text; the backslash keeps $
		// literal in the regex.
		return context.getString(R.string.newSharingDestinationProfile).replaceAll("\\$1",Plugins.LEGALTYPIST.toString());
	}

	@Override
	public SharingWorker getSharingWorker(Profile profile,
			List<Dictation> dictations) {
		// LegalTypistWorker only passes its arguments to SFTPWorker.
		return new LegalTypistWorker(profile, dictations);
	}

}
