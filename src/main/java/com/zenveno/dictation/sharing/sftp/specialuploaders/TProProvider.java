/*
 * Provider that builds the profile and worker types of its plugin and supplies its id, icon and
 * title. Profiles are created from a uuid, and uploads go through TProWorker.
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

public class TProProvider extends Provider{

	public TProProvider(Context context) {
		super(context);
	}

	@Override
	public String getProviderId() {
		// The Plugins constant's name is the id of this provider.
		return Plugins.TPRO.name();
	}


	@Override
	public Drawable getIconDrawable() {
		return DrawableUtil.getDrawableFromResource(context, R.drawable.tpro);
	}

	@Override
	public Profile getProfileFromUUID(String uuid) {
		// Builds a new profile each call from the settings under that uuid.
		return new TProProfile(this, uuid);
	}

	@Override
	public String getTitle() {
		// $1 in the resource text is swapped for the Plugins constant's text; the escaped $ is
		// matched literally.
		return context.getString(R.string.newSharingDestinationProfile).replaceAll("\\$1",Plugins.TPRO.toString());
	}

	@Override
	public SharingWorker getSharingWorker(Profile profile,
			List<Dictation> dictations) {
		// TProWorker adds nothing, so this is a plain SFTP upload.
		return new TProWorker(profile, dictations);
	}

}
