/*
 * Builds the sharing settings screen for SettingsActivity: a profiles category holding an
 * add-destination sub-screen, plus general options for Wi-Fi-only sharing, initials, export file
 * name and audio format. The profiles category is stored in the activity's sharingCategory field,
 * so the activity can reach it after this builder returns. The sub-screen lists providers grouped
 * under Nation headers, both sorted by their order values. Picking a provider opens a name dialog.
 * On OK, the profile's uuid, provider key and name are committed under plugin-prefixed keys ending
 * in that uuid, then the activity refreshes its quick-sharing entries, closes the sub-screen and
 * adds a screen for the new profile.
 */
package com.zenveno.dictation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.zenveno.dictation.preferences.ISharingPreferencesBuilder;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.ProviderMap;
import com.zenveno.dictation.sharing.audioexporter.AudioExporters;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class SharingPreferenceBuilder implements ISharingPreferencesBuilder {

	/**
	 * Reads activity.pm, activity.root, activity.generalScreen and activity.sharedPreferences, so
	 * all must be set before this call; activity.sharingCategory is overwritten.
	 */
	public PreferenceScreen buildSharingSettings(final SettingsActivity activity) {

		PreferenceScreen sharingScreen = activity.pm.createPreferenceScreen(activity);
		sharingScreen.setTitle(R.string.sharingsettings);
		sharingScreen.setOrderingAsAdded(true);

		// Persisted under the application-prefixed key, so the checkbox stores its boolean through
		// the preference manager without needing a change listener.
		final CheckBoxPreference wlanonlyPreference = new CheckBoxPreference(activity);
		wlanonlyPreference.setTitle(R.string.sharingwlanonly);
		wlanonlyPreference.setPersistent(true);
		wlanonlyPreference.setKey("com.zenveno.dictation.application_" + PreferenceKeys.SHARINGWLANONLY);
		wlanonlyPreference.setOrder(10);

		activity.sharingCategory = new PreferenceCategory(activity);
		activity.sharingCategory.setTitle(R.string.sharingprofiles);
		sharingScreen.addPreference(activity.sharingCategory);
		// The add-destination sub-screen is the first entry in the profiles category; the name
		// dialog later finds it by its key to dismiss it.
		activity.sharingCategory.addPreference(addSharingProfileScreen(activity));

		PreferenceCategory generalCategory = new PreferenceCategory(activity);
		generalCategory.setTitle(R.string.settings);
		sharingScreen.addPreference(generalCategory);

		generalCategory.addPreference(wlanonlyPreference);

		// The summary starts from the stored initials, or is empty when none are saved, and the
		// listener copies each accepted edit into it; returning true lets the new value be saved.
		final EditTextPreference initials = new EditTextPreference(activity.root.getContext());
		initials.setKey("com.zenveno.dictation.application_" + PreferenceKeys.INITIALS);
		initials.setTitle(R.string.initials);
		initials.setDialogTitle(R.string.initials);
		initials.setSummary(activity.sharedPreferences.getString("com.zenveno.dictation.application_" + PreferenceKeys.INITIALS, ""));
		initials.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				initials.setSummary((CharSequence) newValue);
				return true;
			}
		});

		// Added to the screen itself rather than to generalCategory.
		sharingScreen.addPreference(initials);

		final ListPreference exportNameList = new ListPreference(activity.generalScreen.getContext());
		exportNameList.setTitle(R.string.standardexportFilename);
		exportNameList.setKey("com.zenveno.dictation.application_" + PreferenceKeys.EXPORTFILENAME);

		// Index 0 of both arrays is dropped so it is never offered; each array needs at least one
		// element, or the length - 1 array size is negative. E.g. four entries become three
		// offered, with offeredEntries[0] taken from allEntries[1].
		final CharSequence[] allEntries = activity.getResources().getTextArray(R.array.exportFilename);
		final CharSequence[] offeredEntries = new CharSequence[allEntries.length - 1];
		for (int i = 1; i < allEntries.length; i++) {
			offeredEntries[i - 1] = allEntries[i];
		}
		exportNameList.setEntries(offeredEntries);
		final CharSequence[] allEntryValues = activity.getResources().getTextArray(R.array.exportFilenameValues);
		final CharSequence[] offeredEntryValues = new CharSequence[allEntryValues.length - 1];
		for (int i = 1; i < allEntryValues.length; i++) {
			offeredEntryValues[i - 1] = allEntryValues[i];
		}
		exportNameList.setEntryValues(offeredEntryValues);
		exportNameList.setPersistent(true);

		// The stored value is parsed as an index into the full, untrimmed array, so it must be
		// numeric. E.g. "2" shows item 2, which is offeredEntries[1]. The default "1" is the first
		// offered choice, since index 0 was dropped.
		TypedArray st = activity.getResources().obtainTypedArray(R.array.exportFilename);
		exportNameList.setSummary(st.getString(Integer.parseInt(activity.sharedPreferences.getString(
				"com.zenveno.dictation.application_" + PreferenceKeys.EXPORTFILENAME, "1"))));
		st.recycle();

		// newValue is one of offeredEntryValues, so each of those must parse as an int that
		// indexes the full exportFilename array; the summary is looked up there, not in the
		// trimmed copy.
		exportNameList.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				TypedArray ts = activity.getResources().obtainTypedArray(R.array.exportFilename);
				final String summary = ts.getString(Integer.parseInt((String) newValue));
				ts.recycle();
				exportNameList.setSummary(summary);
				return true;
			}
		});
		generalCategory.addPreference(exportNameList);

		final ListPreference audioExporterPreference = new ListPreference(activity);
		audioExporterPreference.setTitle(activity.getString(R.string.standardaudioformat));
		audioExporterPreference.setKey("com.zenveno.dictation.application_" + PreferenceKeys.AUDIOEXPORTER);

		// Only exporters whose required API level is at most the running SDK level are offered,
		// and each enum constant's name serves as both the visible label and the stored value.
		List<String> entries = new ArrayList<String>();
		for (AudioExporters e : AudioExporters.values()) {
			if (Build.VERSION.SDK_INT >= e.getRequiredApiLevel()) {
				entries.add(e.name());
			}
		}

		audioExporterPreference.setEntries(entries.toArray(new String[entries.size()]));
		audioExporterPreference.setEntryValues(entries.toArray(new String[entries.size()]));
		audioExporterPreference.setPersistent(true);

		// Shows the stored exporter name, or nothing until one is chosen.
		audioExporterPreference.setSummary(activity.sharedPreferences.getString("com.zenveno.dictation.application_"
				+ PreferenceKeys.AUDIOEXPORTER, ""));
		audioExporterPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				audioExporterPreference.setSummary((CharSequence) newValue);
				return true;
			}

		});
		generalCategory.addPreference(audioExporterPreference);

		return sharingScreen;
	}

	/**
	 * Creates the add-destination sub-screen: a header entry for each Nation followed by that
	 * nation's plugins, each of which opens the naming dialog for a fresh profile.
	 */
	private Preference addSharingProfileScreen(final SettingsActivity activity) {

		PreferenceScreen plugins = activity.pm.createPreferenceScreen(activity);
		plugins.setOrder(5);
		plugins.setTitle(R.string.sharingdestination);
		plugins.setKey("com.zenveno.dictation.plugin_" + PreferenceKeys.ADDPROFILE);
		// The TreeSet orders nations by getOrder(); two nations with equal order compare as equal,
		// so only the first one added is kept.
		TreeSet<Nation> orderedPluginNationList = new TreeSet<Nation>(new Comparator<Nation>() {

			public int compare(Nation nation1, Nation nation2) {
				return Integer.valueOf(nation1.getOrder()).compareTo(Integer.valueOf(nation2.getOrder()));
			}

		});
		for (Nation n : Nation.values()) {
			orderedPluginNationList.add(n);
		}
		// Maps each nation to its plugins, sorted by getOrder() under the same duplicate rule;
		// plugins whose nation is null belong to no group and are never listed.
		Map<Nation, TreeSet<Plugins>> pluginNationMap = new HashMap<Nation, TreeSet<Plugins>>();
		for (Nation n : orderedPluginNationList) {
			TreeSet<Plugins> orderedPluginTypeList = new TreeSet<Plugins>(new Comparator<Plugins>() {

				public int compare(Plugins plugin1, Plugins plugin2) {
					return Integer.valueOf(plugin1.getOrder()).compareTo(Integer.valueOf(plugin2.getOrder()));
				}
			});
			for (Plugins pl : Plugins.values()) {

				if (pl.getNation() != null && pl.getNation().equals(n)) {
					orderedPluginTypeList.add(pl);
				}
			}
			pluginNationMap.put(n, orderedPluginTypeList);
		}

		for (Nation n : orderedPluginNationList) {
			Preference ph = new Preference(activity);
			ph.setTitle(n.getName());
			// Returning true marks the click as handled, so tapping a header does nothing.
			ph.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				public boolean onPreferenceClick(Preference preference) {
					return true;
				}
			});
			plugins.addPreference(ph);

			for (final Plugins plugin : pluginNationMap.get(n)) {
				// If building an entry throws NullPointerException, the message is logged and only
				// this plugin is left out; the rest still appear.
				try {
					Preference p = new Preference(activity);
					final String addProfileScreenTitle = ProviderMap.getProvider(plugin).getTitle();
					p.setTitle(addProfileScreenTitle);
					p.setIcon(ProviderMap.getProvider(plugin).getIconDrawable());

					p.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						public boolean onPreferenceClick(Preference preference) {

							// A new Profile is obtained from the provider on each click; nothing
							// is stored until OK is pressed, so cancelling leaves preferences
							// unchanged.
							Profile newProfile = ProviderMap.getProvider(plugin).getNewProfile();

							showProfileNameDialog(newProfile, newProfile.getUuid());

							return true;
						}

						private void showProfileNameDialog(final Profile newProfile, final String uuid) {
							final View textEntryView = LayoutInflater.from(activity).inflate(R.layout.profilenamedialog, null);
							final EditText nameText = (EditText) textEntryView.findViewById(R.id.profileNameText);
							// Prefills the field with the Plugins constant whose name equals the
							// provider id; valueOf throws if no constant has that name.
							nameText.setText(Plugins.valueOf(newProfile.getProvider().getProviderId()).toString());

							AlertDialog dialog = new AlertDialog.Builder(activity)
									.setTitle(addProfileScreenTitle)
									.setView(textEntryView)
									.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											InputMethodManager imm = (InputMethodManager) activity
													.getSystemService(Context.INPUT_METHOD_SERVICE);
											// Hides the keyboard that was forced open after
											// dialog.show().
											imm.hideSoftInputFromWindow(textEntryView.getWindowToken(), 0);
											String name = nameText.getText().toString();
											// An empty name falls back to a generated one, e.g.
											// provider id "X" gives "New X Profile".
											if (name.length() == 0) {
												name = "New " + newProfile.getProvider().getProviderId() + " Profile";
											}

											// Create a new profile and store
											// the
											// resulting uuid in order to
											// reference this profile later
											activity.sharedPreferences
													.edit()
													.putString("com.zenveno.dictation.plugin_" + PreferenceKeys.UUID + uuid, uuid)
													.putString(
															"com.zenveno.dictation.plugin_" + PreferenceKeys.TYPE + uuid,
															ProviderMap.getProvider(plugin).getProviderKey())
													.putString("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME + uuid, name)
													.commit();

											// commit() has already written the three uuid-suffixed
											// keys synchronously, so the stored entries exist
											// before the activity refreshes quick-sharing entries
											// and builds the profile screen.
											newProfile.setName(name);

											// Finds the provider list by the key set when it was
											// built and closes its dialog before the new profile's
											// screen is added.
											PreferenceScreen addProfileScreen = (PreferenceScreen) activity.getPreferenceScreen()
													.findPreference("com.zenveno.dictation.plugin_" + PreferenceKeys.ADDPROFILE);
											activity.setQuickSharingEntries();
											addProfileScreen.getDialog().dismiss();
											activity.addProfileScreen(newProfile);
										}

									})
									.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											InputMethodManager imm = (InputMethodManager) activity
													.getSystemService(Context.INPUT_METHOD_SERVICE);
											imm.hideSoftInputFromWindow(textEntryView.getWindowToken(), 0);

											// Cancel also refreshes quick-sharing entries and
											// closes the provider list, but stores nothing.
											PreferenceScreen addProfileScreen = (PreferenceScreen) activity.getPreferenceScreen()
													.findPreference("com.zenveno.dictation.plugin_" + PreferenceKeys.ADDPROFILE);
											activity.setQuickSharingEntries();
											addProfileScreen.getDialog().dismiss();
										}
									}).create();
							dialog.show();
							// Focus and the forced keyboard are requested only after show(), once
							// the dialog's views exist.
							EditText tv = (EditText) dialog.findViewById(R.id.profileNameText);
							tv.requestFocus();
							tv.requestFocusFromTouch();
							InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
							mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
						}
					});
					plugins.addPreference(p);
				} catch (NullPointerException ne) {
					Log.d("Preferences", ne.getMessage(), ne);
				}
			}
		}

		return plugins;
	}

}
