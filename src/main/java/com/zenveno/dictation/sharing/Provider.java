package com.zenveno.dictation.sharing;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.zenveno.dictation.Plugins;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.preferences.PreferenceKeys;

import java.util.List;
import java.util.UUID;

/**
 * A provider holds information about a specific third-party application and
 * creates the {@link Profile}s for it, whose settings are kept in the
 * {@link SharedPreferences}. It also supplies a {@link SharingWorker} which
 * transfers {@link Dictation} files to the third-party application.
 * 
 */
public abstract class Provider {

	/**
	 * context and sharedPreferences are static, so all providers share them and the most recently
	 * constructed provider's context wins.
	 */
	protected SharingWorker worker;

	protected static Context context;

	protected static SharedPreferences sharedPreferences;

	/**
	 * Initialize a new provider. Holds the current
	 * {@link PreferenceManager#getDefaultSharedPreferences(Context)} in a
	 * static instance.
	 * 
	 * @param context
	 */
	public Provider(Context context) {
		Provider.context = context;
		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
	}

	/**
	 * Sets up the statics lazily when no provider has been constructed yet.
	 */
	static public Profile getProfile(String uuid, Context context) {
		if (sharedPreferences == null) {
			sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			Provider.context = context;
		}

		Provider p;
		try {
			// A missing type stores "" and an unknown name is rejected by valueOf. Both cases end
			// in the IllegalArgumentException path and return null.
			p = ProviderMap.getProvider(Plugins.valueOf(sharedPreferences
					.getString("com.zenveno.dictation.plugin_"
							+ PreferenceKeys.TYPE + uuid, "")));
		} catch (IllegalArgumentException e) {
			return null;
		}

		if (p == null) {
			return null;
		}

		return p.getProfileFromUUID(uuid);
	}

	abstract public Profile getProfileFromUUID(String uuid);

	abstract public Drawable getIconDrawable();

	public Drawable getIconDrawable(String uuid) {
		// A stored icon overrides the provider default. The contains check means the "" fallback
		// is never decoded.
		if (PreferenceManager.getDefaultSharedPreferences(context).contains(
				"com.zenveno.dictation.plugin_" + PreferenceKeys.ICONBASE64
						+ uuid)) {
			return DrawableUtil.decodeDrawable(
					context,
					PreferenceManager.getDefaultSharedPreferences(context)
							.getString(
									"com.zenveno.dictation.plugin_"
											+ PreferenceKeys.ICONBASE64 + uuid,
									""));
		} else {
			return getIconDrawable();
		}
	}

	/**
	 * Returns a {@link SharingWorker} which shares the given dictations
	 * using the given {@link Profile}.
	 * 
	 * @param profile
	 * @param dictations
	 * @return
	 */
	abstract public SharingWorker getSharingWorker(Profile profile,
			List<Dictation> dictations);

	/**
	 * Returns a new {@link Profile} for this provider.
	 * 
	 * @return
	 */
	public Profile getNewProfile() {
		// Creates a profile for a fresh random uuid. Nothing is written to preferences here.
		return getProfileFromUUID(UUID.randomUUID().toString());
	}

	public String getProviderKey() {
		return getProviderId();
	}

	/**
	 * Returns the title of the provider.
	 * 
	 * @return
	 */
	abstract public String getTitle();

	/**
	 * Returns an identifier for the {@link Provider}.
	 */
	abstract public String getProviderId();

	/**
	 * Returns the current context.
	 * 
	 * @return
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * Returns the current preferences
	 * 
	 * @return
	 */
	public SharedPreferences getSharedPreferences() {
		return sharedPreferences;
	}

	public boolean supportsDeleteAfterSharing() {
		return true;
	}

}
