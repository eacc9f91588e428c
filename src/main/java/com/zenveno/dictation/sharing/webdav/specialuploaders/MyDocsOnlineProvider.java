/*
 * Registers the MyDocsOnline destination: it supplies the plugin id, icon and title, creates a
 * MyDocsOnlineProfile for a stored UUID and wraps a profile and its dictations in a
 * MyDocsOnlineWorker.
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

public class MyDocsOnlineProvider extends Provider {

	public MyDocsOnlineProvider(Context context) {
		super(context);
	}

	@Override
	public String getProviderId() {
		return Plugins.MYDOCSONLINE.name();
	}

	@Override
	public Drawable getIconDrawable() {
		return DrawableUtil.getDrawableFromResource(context, R.drawable.mydocsonline);
	}

	@Override
	public Profile getProfileFromUUID(String UUID) {
		return new MyDocsOnlineProfile(this, UUID);
	}

	@Override
	public String getTitle() {
		// replaceAll takes a regex, so the dollar sign is escaped to match the literal $1
		// placeholder, which is replaced by the plugin name.
		return context.getString(R.string.newSharingDestinationProfile).replaceAll("\\$1",
				Plugins.MYDOCSONLINE.toString());
	}

	@Override
	public SharingWorker getSharingWorker(Profile profile, List<Dictation> dicts) {
		return new MyDocsOnlineWorker(profile, dicts);
	}

}
