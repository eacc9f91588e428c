/*
 * Registers this SFTP destination with the sharing framework. It identifies itself by the plugin
 * enum constant name, rebuilds a TranscribeUKProfile from a stored uuid, and hands each upload to
 * a TranscribeUKWorker.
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

public class TranscribeUKProvider extends Provider {

	@Override
	public String getProviderId() {
		return Plugins.TRANSCRIBEUK.name();
	}

	@Override
	public Drawable getIconDrawable() {
		return DrawableUtil.getDrawableFromResource(context, R.drawable.transcribeuk);
	}

	public TranscribeUKProvider(final Context context) {
		super(context);
	}

	@Override
	public Profile getProfileFromUUID(final String uuid) {
		return new TranscribeUKProfile(this, uuid);
	}

	@Override
	public String getTitle() {
		// The regex escapes the dollar sign because an unescaped $ is an end anchor; every literal
		// "$1" in the localized template becomes the plugin's toString.
		return context.getString(R.string.newSharingDestinationProfile)
				.replaceAll("\\$1", Plugins.TRANSCRIBEUK.toString());
	}

	@Override
	public SharingWorker getSharingWorker(final Profile profile,
			final List<Dictation> dictationList) {
		return new TranscribeUKWorker(profile, dictationList);
	}

}
