/*
 * Provider for the fixed-endpoint uploader. It supplies a title from Plugins.OUTSEC and an icon,
 * builds an OutsecStandaloneProfile for a UUID, and gives each sharing job to an
 * OutsecStandaloneWorker; "OutsecStandalone" is its constant id.
 */
package com.zenveno.dictation.sharing.specialuploaders.outsecstandalone;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.zenveno.dictation.Plugins;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.sharing.DrawableUtil;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.Provider;
import com.zenveno.dictation.sharing.SharingWorker;

import java.util.List;

public class OutsecStandaloneProvider extends Provider {

	public OutsecStandaloneProvider(Context context) {
		super(context);
	}

	@Override
	public String getTitle() {
		return Plugins.OUTSEC.toString();
	}

	@Override
	public Drawable getIconDrawable() {
		return DrawableUtil.getDrawableFromResource(context, 0);
	}

	@Override
	public Profile getProfileFromUUID(String uuid) {
		// Every call builds a new profile, and since its values are constants, nothing is loaded
		// for the UUID beyond passing it on.
		return new OutsecStandaloneProfile(this, uuid);
	}

	@Override
	public SharingWorker getSharingWorker(Profile profile, List<Dictation> dictations) {
		return new OutsecStandaloneWorker(profile, dictations);
	}

	@Override
	public String getProviderId() {
		return "OutsecStandalone";
	}
}
