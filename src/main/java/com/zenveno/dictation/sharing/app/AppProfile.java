/*
 * Profile that shares dictations by handing them to another installed app. Its settings screen
 * lists activities that accept an audio/wav ACTION_SEND. It stores the chosen package and activity
 * name in the default shared preferences under keys ending in the profile uuid, which AppWorker
 * reads. The profile handles its own intent, runs in batches, shows indeterminate progress and
 * needs no keys. delete removes every key it stores.
 */
package com.zenveno.dictation.sharing.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import com.zenveno.dictation.R;
import com.zenveno.dictation.SettingsActivity;
import com.zenveno.dictation.adapters.ShareViaAppAdapter;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.Provider;

import java.util.ArrayList;
import java.util.List;

public class AppProfile extends Profile {

	String intent;
	/**
	 * Holds the dialog that is built on click, so the button and list handlers can dismiss it; it
	 * is set just before the dialog is shown.
	 */
	Dialog dialog;

	public AppProfile(Provider provider, String uuid) {
		super(provider, uuid);
		// Deleting after sharing is off for this profile; the name falls back to "" when none is
		// stored.
		this.setIntentHandled(true);
		deleteAfterSharing=false;
		this.name=sharedPreferences.getString("com.zenveno.dictation.plugin_"+PreferenceKeys.NAME.toString()+this.uuid, "");
	}

	@Override
	public boolean isBatchProfile() {
		return true;
	}

	@Override
	public boolean isProgressIndetermined() {
		return true;
	}

	@Override
	public void onSettingsActivityResume(SettingsActivity dictamusPrefs) {
	}

	@Override
	public List<String> getRequiredKeys() {
		return new ArrayList<String>();
	}

	@Override
	public String getWaveFileName(Dictation dictation) {
		// Colons become underscores, e.g. "a:b.wav" gives "a_b.wav", and AppWorker uses this name
		// for the shared file.
		return super.getWaveFileName(dictation).replaceAll(":","_");
	}

	@Override
	public void delete(SharedPreferences sharedPreferences) {
		// Removes the UUID and NAME keys and one key for each AppPreferences value, then commits
		// them together.
		SharedPreferences.Editor editor=sharedPreferences.edit();
		editor.remove("com.zenveno.dictation.plugin_"+PreferenceKeys.UUID.toString()+this.getUuid());
		editor.remove("com.zenveno.dictation.plugin_"+PreferenceKeys.NAME.toString()+this.getUuid());
		for(AppPreferences preference:AppPreferences.values()) {
			editor.remove("com.zenveno.dictation.plugin_"+preference.toString()+this.getUuid());
		}
		editor.commit();

	}

	@Override
	public void buildPreferenceScreen(PreferenceScreen preferenceScreen) {
		final Preference selectapp = new Preference(preferenceScreen.getContext());
		selectapp.setTitle(R.string.selectapp);

		// Reads the package stored under the INTENT key; a failed lookup below leaves the summary
		// and icon unset.
		String packagename=PreferenceManager.getDefaultSharedPreferences(context).getString("com.zenveno.dictation.plugin_"+AppPreferences.INTENT+this.uuid, null);
		try {
			ApplicationInfo appinfo=context.getPackageManager().getApplicationInfo(packagename, PackageManager.GET_META_DATA);
			selectapp.setSummary(context.getPackageManager().getApplicationLabel(appinfo));
			selectapp.setIcon(context.getPackageManager().getApplicationLogo(appinfo));
		} catch (PackageManager.NameNotFoundException e) {
			// no app selected yet or the selected app is no longer installed
		}
		selectapp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				//instantiating Intent class and calling ACTION_SEND intent
				Intent shareWith = new Intent(android.content.Intent.ACTION_SEND);
				shareWith.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				shareWith.setType("audio/wav");
				// Lists every activity that accepts an ACTION_SEND of audio/wav; the dialog's rows
				// and the click index both come from this list.
				final List<ResolveInfo> pkgAppsList = context.getPackageManager().queryIntentActivities(shareWith, 0);

				AlertDialog.Builder sBuilder = new AlertDialog.Builder(context);
				sBuilder.setTitle("Select Application");
				final ListView sendToList = new ListView(context);
                ShareViaAppAdapter appsAdapter = new ShareViaAppAdapter(context,
                        R.layout.dictationprofilerow, pkgAppsList, selectapp.getKey());

                
                // Clears only the INTENT key; AppWorker needs both keys, so after this it falls
                // back to the chooser.
                sBuilder.setPositiveButton(R.string.deleteappconfiguration, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						
						dialog.dismiss();
				
						PreferenceManager.getDefaultSharedPreferences(context).edit().remove("com.zenveno.dictation.plugin_"+AppPreferences.INTENT+uuid).commit();					
					}
				});
                sBuilder.setAdapter(appsAdapter, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                                // The adapter was built from pkgAppsList, so the clicked position
                                // indexes the same entry.
                                ResolveInfo info = pkgAppsList.get(which);
                                
                                // Package and activity are saved with separate commits; AppWorker
                                // uses them together to target one component.
                                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("com.zenveno.dictation.plugin_"+AppPreferences.INTENT+uuid, info.activityInfo.applicationInfo.packageName).commit();
                                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("com.zenveno.dictation.plugin_"+AppPreferences.INTENTNAME+uuid, info.activityInfo.name).commit();
                                     
                                // Updates the visible row at once so the new choice shows without
                                // rebuilding the screen.
                                selectapp.setSummary(context.getPackageManager().getApplicationLabel(info.activityInfo.applicationInfo));
                                selectapp.setIcon(context.getPackageManager().getApplicationLogo(info.activityInfo.applicationInfo));
                			
                                dialog.dismiss();
                        }
                });
                sBuilder.setView(sendToList);
                dialog = sBuilder.create();
                dialog.show();
				
				
				// Returning false reports the click as not handled by this listener.
				return false;
			}
		});
		preferenceScreen.addPreference(selectapp);
	}

}
