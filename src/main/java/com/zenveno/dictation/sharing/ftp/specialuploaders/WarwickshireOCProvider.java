/*
 * Adds the WARWICKSHIREOC destination to the sharing framework. It supplies a Plugins id, an icon
 * and a title, a WarwickshireOCProfile for each stored uuid, and a WarwickshireOCWorker that
 * uploads a profile's dictations.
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

public class WarwickshireOCProvider extends Provider {

	public WarwickshireOCProvider(Context context) {
		super(context);
	}

	public String getProviderId() {
		return Plugins.WARWICKSHIREOC.name();
	}

	public Drawable getIconDrawable() {
		return DrawableUtil.getDrawableFromResource(context, R.drawable.warwickshire);
	}

	public Profile getProfileFromUUID(String uuid) {
		return new WarwickshireOCProfile(this, uuid);
	}

	@Override
	public String getTitle() {
		// Fills the shared title template by replacing each literal '$1' with the plugin
		// constant's toString() text; the regex escapes the dollar sign.
		return context.getString(R.string.newSharingDestinationProfile).replaceAll("\\$1", Plugins.WARWICKSHIREOC.toString());
	}
	@Override
	public SharingWorker getSharingWorker(Profile profile, List<Dictation> dictations) {
		return new WarwickshireOCWorker(profile, dictations);
	}

}
