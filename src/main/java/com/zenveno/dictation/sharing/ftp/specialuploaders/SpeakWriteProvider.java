/*
 * Registers this FTP uploader with the sharing framework under Plugins.SPEAKWRITE. It supplies the
 * icon and the new-profile title from resources, restores a SpeakWriteProfile from a stored uuid,
 * and hands a profile and its dictations to a SpeakWriteWorker.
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

public class SpeakWriteProvider extends Provider {

	public SpeakWriteProvider(Context context) {
		super(context);
	}

	@Override
	public String getProviderId() {
		return Plugins.SPEAKWRITE.name();
	}

	@Override
	public Drawable getIconDrawable() {
		return DrawableUtil.getDrawableFromResource(this.context, R.drawable.speakwrite);
	}

	/**
	 * A new profile is built on every call, so it reflects current preferences; construction may
	 * also queue the default port write.
	 */
	@Override
	public Profile getProfileFromUUID(String uuid) {
		return new SpeakWriteProfile(this, uuid);
	}

	@Override
	public String getTitle() {
		return this.context.getString(R.string.newSpeakwriteProfile);
	}

	@Override
	public SharingWorker getSharingWorker(Profile profile, List<Dictation> dictations) {
		return new SpeakWriteWorker(profile, dictations);
	}
}
