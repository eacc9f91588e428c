/*
 * Provider for this upload target. It supplies the icon and title used to offer a new profile and
 * an id taken from the Plugins enum, and it creates profile and worker objects on request.
 */
package com.zenveno.dictation.sharing.emaildirect.specialuploaders;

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

public class GrundigProvider extends Provider {

	public GrundigProvider(Context c) {
		super(c);
	}

	@Override
	public Drawable getIconDrawable() {
		return DrawableUtil.getDrawableFromResource(this.context, R.drawable.grundig);
	}

	@Override
	public String getTitle() {
		return this.context.getString(R.string.newGrundigProfile);
	}

	@Override
	public String getProviderId() {
		return Plugins.GRUNDIG.name(); 
	}

	@Override
	public Profile getProfileFromUUID(String uuid) {
		// Each call makes a new profile whose constructor reads the stored settings, so it
		// reflects the values saved at that moment.
		return new GrundigProfile(this, uuid);
	}

	@Override
	public SharingWorker getSharingWorker(Profile profile, List<Dictation> dictations) {
		return new GrundigWorker(profile, dictations);
	}



}
