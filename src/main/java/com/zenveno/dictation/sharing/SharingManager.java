/*
 * Starts sharing dictations through a profile and rebuilds profiles from the default shared
 * preferences. shareDictsThroughProfile sends the whole list at once for batch profiles, or one
 * dictation per call otherwise. Each call checks the profile's prerequisites and, when the
 * provider's worker needs network, the current connectivity. It then either launches the profile's
 * presenter activity or broadcasts a start event and hands off to a SharingServiceWatchdog.
 * Profiles are resolved by reading the stored plugin type for a profile id and asking that type's
 * provider in ProviderMap, so ProviderMap must already be filled.
 */
package com.zenveno.dictation.sharing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zenveno.dictation.Constants;
import com.zenveno.dictation.Plugins;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.receivers.SharingEvent;
import com.zenveno.dictation.utils.Logger;
import com.zenveno.dictation.utils.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class SharingManager {

	/**
	 * Orders profiles by name with the type name appended, e.g. "Office"+"FTP" sorts before
	 * "Office"+"SFTP". A TreeSet using it treats a zero result as a duplicate, so two profiles
	 * with equal name and type keep only one.
	 */
	class ProfileComparator implements Comparator<Profile> {
	    @Override
		public int compare(Profile p1, Profile p2) {
	    	String profileName1 = p1.getName() + p1.getType().name();
	    	String profileName2 = p2.getName() + p2.getType().name();
	    	return profileName1.compareTo(profileName2);
	    }
	}
	
	private void shareDictThroughProfile(List<Dictation> dicts, Profile profile) {
		// Builds a comma-joined id list: for ids a and b the loop gives ",a,b" and replaceFirst
		// strips the leading comma to give "a,b". An empty list leaves the string empty.
		String dictationIds = "";
		for (Dictation dict : dicts) {
			dictationIds += "," + dict.getUuid();
		}
		dictationIds = dictationIds.replaceFirst(",", "");
		Logger.log("SharingManager", "Starting sharing dictation " + dictationIds + " with " + profile.getUuid() + " " + profile.getProvider().getProviderId(), context);
		if (profile.arePrerequesitesMet()) {
			// The worker is built here only to ask needsNetwork; the watchdog builds its own
			// worker later.
			if (profile.getProvider().getSharingWorker(profile, dicts).needsNetwork()) {
				Logger.log("SharingWatchdog", "Need network", context);
				ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				Logger.log("SharingWatchdog", "Fetch connectivity manager", context);
				boolean mobileAvailable = false;
				boolean wifiAvailable = false;
				if (manager != null) {
					NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					Logger.log("SharingWatchdog", "Need network. Available: ", context);
					wifiAvailable = wifiInfo != null && wifiInfo.isConnected();
					mobileAvailable = mobileInfo != null && mobileInfo.isConnected();
				}
				// Aborts with a dialog when Wi-Fi is down and the stored Wi-Fi-only preference is
				// on, or when neither Wi-Fi nor mobile is connected. && binds tighter than ||, so
				// the two cases are separate. A null ConnectivityManager leaves both flags false,
				// so the check always aborts.
				if (!wifiAvailable && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("com.zenveno.dictation.application_" + PreferenceKeys.SHARINGWLANONLY, false) ||
						!mobileAvailable && !wifiAvailable) {
					Utils.showErrorDialog("No network connection", "Sharing destination requires network connection.", context);
					Logger.log("SharingWatchdog", "Show error message", context);
					return;
				}
			}
			Logger.log("SharingManager", "Prerequisites met", context);
			// An unhandled presenter intent takes priority: its activity gets the profile uuid and
			// the comma-joined dictation ids as extras, and no watchdog is started on this path.
			if (profile.getPresenterIntent() != null && !profile.isIntentHandled()) {
				Logger.log("SharingManager", "Starting PresenterIntent", context);
				Intent intent = profile.getPresenterIntent();
				intent.putExtra("com.zenveno.dictation.plugin_" + PreferenceKeys.UUID, profile.getUuid());
				intent.putExtra("com.zenveno.dictation.record_" + PreferenceKeys.UUID, dictationIds);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			} else {
				Logger.log("SharingManager", "Starting SharingWatchdog", context);
				Log.d("SHARINGMANAGER", "STARTED ACTIVITY");
				Logger.log("SharingManager", "SharingWatchdog started", context);
				Intent notificationIntent = new Intent(Constants.SHARING_BROADCAST);
				Log.d("SHARINGMANAGER", "SENT BROADCAST");
				try {
					// Short pause before the SHARINGSTARTED broadcast; an interruption is ignored
					// and the broadcast still goes out.
					Thread.sleep(50);
				} catch (InterruptedException e) {
					
				}
				notificationIntent.putExtra(SharingEvent.EVENTKEY.name(), SharingEvent.SHARINGSTARTED.name());
				context.sendBroadcast(notificationIntent, null);
				final SharingServiceWatchdog watchdog = new SharingServiceWatchdog(context);
				Log.d("SHARINGMANAGER", "STARTED SERVICE");
				// The Wi-Fi-only preference is read again and passed on, so the watchdog can
				// choose its network constraint.
				watchdog.startSharing(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("com.zenveno.dictation.application_" + PreferenceKeys.SHARINGWLANONLY, false), profile.getUuid(), dictationIds, profile.getPresenterValues());
			}
		} else {
			Utils.showErrorDialog(context.getString(com.zenveno.dictation.R.string.profileincomplete), context.getString(com.zenveno.dictation.R.string.profileincomplete), context);
		}
	}
	
	public void shareDictsThroughProfile(List<Dictation> dicts, Profile profile) {
		// Non-batch profiles get one call per dictation, so the prerequisite and network checks,
		// and any error dialogs, repeat for each dictation.
		if (profile.isBatchProfile()) {
			shareDictThroughProfile(dicts, profile);
		} else {
			for (Dictation dict : dicts) {
				List<Dictation> dictList = new ArrayList<Dictation>();
				dictList.add(dict);
				shareDictThroughProfile(dictList, profile);
			}
		}
	}
	
	/**
	 * Returns null when the stored type is missing or is not a Plugins name: valueOf on the empty
	 * default throws IllegalArgumentException, which is swallowed here.
	 */
	public Profile getProfile(String profileId) {
		Profile profile = null;
		try {
			Plugins plugin = Plugins.valueOf(sharedPreferences.getString("com.zenveno.dictation.plugin_" + PreferenceKeys.TYPE + profileId, ""));
			profile = ProviderMap.getProvider(plugin).getProfileFromUUID(profileId);
		} catch (IllegalArgumentException e) {
		}
		return profile;
	}
	
	/**
	 * Scans every preference key that starts with the plugin uuid prefix and treats its value as a
	 * profile id. Ids with an unknown type or a null profile are skipped. The list comes back
	 * sorted and de-duplicated by ProfileComparator.
	 */
	public List<Profile> getConfiguredProfiles() {
		List<Profile> profileList = new LinkedList<Profile>();
		SortedSet<Profile> profileSet = new TreeSet<Profile>(new ProfileComparator());
		Map<String, ?> sharedPrefs = sharedPreferences.getAll();
		Profile p = null;
		for (String key : sharedPrefs.keySet()) {
			if (key.startsWith("com.zenveno.dictation.plugin_" + PreferenceKeys.UUID.toString())) {
				// The stored value must be a String, or this cast throws ClassCastException.
				String profileId = (String) sharedPrefs.get(key);
				try {
					Plugins plugin = Plugins.valueOf(sharedPreferences.getString("com.zenveno.dictation.plugin_" + PreferenceKeys.TYPE + profileId, ""));
					p = ProviderMap.getProvider(plugin).getProfileFromUUID(profileId);
					if (p != null) {
						profileSet.add(p);
					}
				} catch (IllegalArgumentException e) {
					
				}
			}
		}
		profileList.addAll(profileSet);
		return profileList;
	}
	
	SharedPreferences sharedPreferences;
	/**
	 * Used for dialogs, logging, system services and starting activities.
	 */
	Context context;
	int totalNumber = 0;
	
	/**
	 * Creates a new SharingManager
	 * @param context - the application context
	 */
	public SharingManager(Context context) {
		this.context = context;
		// The default preferences are the same store that profile types and uuids are read from
		// above.
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public void cancel() {
		
	}

}
