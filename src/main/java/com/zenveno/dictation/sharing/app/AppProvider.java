/*
 * Provider for sharing through another app. It gives the title, the APP plugin id and the system
 * share icon, and it creates an AppProfile for a stored uuid and an AppWorker for each share.
 */
package com.zenveno.dictation.sharing.app;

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

public class AppProvider extends Provider {
	public AppProvider(Context context) {
		super(context);
	}

	@Override
	public String getTitle() {
		return context.getString(R.string.newshareviaapp);
	}

	@Override
	public String getProviderId() {
		return Plugins.APP.name();
	}

	@Override
	public Profile getProfileFromUUID(String uuid) {
		return new AppProfile(this, uuid);
	}

	@Override
	public Drawable getIconDrawable() {
		return DrawableUtil.getDrawableFromResource(context, android.R.drawable.ic_menu_share);
	}
	
	@Override
	public SharingWorker getSharingWorker(Profile profile, List<Dictation> dictations) {
		return new AppWorker(profile, dictations);
	}

	@Override
	public boolean supportsDeleteAfterSharing() {
		return false;
	}


}
