/*
 * Profile whose host, endpoint path and port are fixed in the constructor, so it stores and shows
 * no settings: its preference, resume and delete hooks do nothing.
 */
package com.zenveno.dictation.sharing.specialuploaders.outsecstandalone;

import android.content.SharedPreferences;
import android.preference.PreferenceScreen;

import com.zenveno.dictation.SettingsActivity;
import com.zenveno.dictation.sharing.Profile;

import java.util.List;

public class OutsecStandaloneProfile extends Profile {

	/**
	 * Package-private, so OutsecStandaloneWorker reads host directly; that worker builds its path
	 * from its own literal rather than endpointPath.
	 */
	final String host;
	final String endpointPath;
	final int port;

	public OutsecStandaloneProfile(OutsecStandaloneProvider provider, String uniqueUID) {
		super(provider, uniqueUID);
		this.host = "www.upload-host.example";
		this.endpointPath = "/Dictamus/Api/Upload";
		this.port = 80;
	}

	@Override
	public void buildPreferenceScreen(PreferenceScreen preferenceScreen) {

	}

	@Override
	public List<String> getRequiredKeys() {
		// Callers get null, not an empty list, when asking for required keys.
		return null;
	}

	@Override
	public void onSettingsActivityResume(SettingsActivity settingsActivity) {

	}

	@Override
	public void delete(SharedPreferences sharedPreferences) {

	}


}
