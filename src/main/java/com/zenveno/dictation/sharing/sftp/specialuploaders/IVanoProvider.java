/*
 * Registers the IVano destination. It supplies the provider id, icon and title, and builds an
 * IVanoProfile from a stored uuid and an IVanoWorker for each share.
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

public class IVanoProvider extends Provider{

	public IVanoProvider(Context context) {
		super(context);
	}

	@Override
	public String getProviderId() {
		return Plugins.IVano.name();
	}


	@Override
	public Drawable getIconDrawable() {
		return DrawableUtil.getDrawableFromResource(context, R.drawable.prov_ivano_2x);
	}

	@Override
	public Profile getProfileFromUUID(String uuid) {
		return new IVanoProfile(this, uuid);
	}

	@Override
	public String getTitle() {
		// Replaces the literal "$1" marker in the localized title with the plugin name.
		return context.getString(R.string.newSharingDestinationProfile).replaceAll("\\$1",Plugins.IVano.toString());
	}

	@Override
	public SharingWorker getSharingWorker(Profile profile,
			List<Dictation> dictations) {
		return new IVanoWorker(profile, dictations);
	}

}
