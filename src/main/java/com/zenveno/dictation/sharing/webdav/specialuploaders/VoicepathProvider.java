/*
 * Plugs the Voicepath destination into the sharing framework by supplying its id, icon and title.
 * It turns a stored UUID into a VoicepathProfile and pairs a profile with its dictations in a
 * VoicepathWorker for upload.
 */
package com.zenveno.dictation.sharing.webdav.specialuploaders;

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

public class VoicepathProvider extends Provider {
	
	public VoicepathProvider(Context context) {
		super(context);
	}

	@Override
	public String getProviderId() {
		// The enum constant's name() serves as the id, so renaming the constant changes the id.
		return Plugins.VOICEPATH.name();
	}

	@Override
	public Drawable getIconDrawable() {
		return DrawableUtil.getDrawableFromResource(context, R.drawable.prov_voicepath);
	}

	@Override
	public Profile getProfileFromUUID(String uuid) {
		return new VoicepathProfile(this, uuid);
	}

	@Override
	public String getTitle() {
		// The regex "\\$1" matches the literal "$1" placeholder in the resource text, which is
		// replaced by the plugin constant's toString().
		return context.getString(R.string.newSharingDestinationProfile).replaceAll("\\$1", Plugins.VOICEPATH.toString());
	}

	@Override
	public SharingWorker getSharingWorker(Profile profile, List<Dictation> dictations) {
		return new VoicepathWorker(profile, dictations);
	}
}
