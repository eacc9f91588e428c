/*
 * Connects the EMAILDIRECT plugin id to its icon, title, profiles and worker. A profile UUID
 * becomes an EmailDirectProfile loaded from its stored settings, and a profile with dictations
 * becomes an EmailDirectWorker.
 */
package com.zenveno.dictation.sharing.emaildirect;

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

public class EmailDirectProvider extends Provider {
	public EmailDirectProvider(Context p_Context) {
		super(p_Context);
	}

	@Override
	public Drawable getIconDrawable() {
		// Shares its icon with EmailProvider.
		return DrawableUtil.getDrawableFromResource(context, R.drawable.email_b_2x);
	}

	@Override
	public String getTitle() {
		return context.getString(R.string.newEmailDirectProfile);
	}

	@Override
	public String getProviderId() {
		return Plugins.EMAILDIRECT.name();
	}

	@Override
	public Profile getProfileFromUUID(String p_uuid) {
		// Builds a new profile on each call, so it reads the settings stored at that moment.
		return new EmailDirectProfile(this, p_uuid);
	}

	@Override
	public SharingWorker getSharingWorker(Profile p_profile, List<Dictation> p_dictationList) {
		return new EmailDirectWorker(p_profile, p_dictationList);
	}
}
