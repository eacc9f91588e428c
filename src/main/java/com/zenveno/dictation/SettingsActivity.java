/*
 * Builds the whole settings tree in code. onCreate creates a root screen and appends, in this
 * order, general, recording, sharing and security screens, then an About entry and a user-guide
 * entry. Each sharing profile from the SharingManager gets its own sub-screen with a delete entry,
 * and a quick-sharing list pairs profile names with profile UUIDs. Most values are stored under a
 * fixed application prefix plus a PreferenceKeys constant in the default SharedPreferences.
 * onResume re-reads those preferences, lets every profile refresh itself, and rebuilds the
 * quick-sharing entries.
 */
package com.zenveno.dictation;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.webkit.MimeTypeMap;

import com.zenveno.dictation.preferences.ISharingPreferencesBuilder;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.SharingManager;
import com.zenveno.dictation.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Every PreferenceActivity and PreferenceManager call used here is deprecated; the annotation
 * silences those warnings for the whole class.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {
	/**
	 * Returned by the sharing builder in onCreate; addQuickSharingProfilePreference adds into it,
	 * so it must be set before finalizeSharingPreferences runs.
	 */
	public PreferenceScreen sharingScreen;
	private PreferenceScreen securityScreen;
	private PreferenceScreen recordingScreen;
	/**
	 * Created first in onCreate because every profile lookup, listing and title below goes through
	 * it.
	 */
	protected SharingManager sharingManager;
	/**
	 * Profile sub-screens are added to and removed from this category directly, so it must be
	 * non-null by the time finalizeSharingPreferences or addProfileScreen runs.
	 */
	protected PreferenceCategory sharingCategory;
	/**
	 * Null until addQuickSharingProfilePreference runs; setQuickSharingEntries and
	 * setQuickSharingTitle dereference it, so neither may be called earlier.
	 */
	protected ListPreference quickSharingProfile;
	PreferenceScreen root;
	/**
	 * The activity's PreferenceManager, used as the factory for every sub-screen.
	 */
	protected PreferenceManager pm;
	PreferenceScreen generalScreen;
	/**
	 * Assigned in onCreate before any screen is built, because the recording screen reads its
	 * summaries from it.
	 */
	SharedPreferences sharedPreferences;
	/**
	 * Produces the sharing screen; set by instantiateSharingPreferencesBuilder, which a subclass
	 * can override to supply another builder.
	 */
	protected ISharingPreferencesBuilder sharingPreferencesBuilder;
	/** Opens the downloaded user guide; one at a time, unregistered at onDestroy. */
	private BroadcastReceiver userGuideReceiver;


	@Override
	protected void onResume() {
		super.onResume();
		this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Each configured profile may refresh its own settings on return; the entries are then
		// rebuilt so the quick-sharing list matches the manager's current profiles.
		for (Profile p : sharingManager.getConfiguredProfiles())
			p.onSettingsActivityResume(this);
		
		setQuickSharingEntries();
	}

	@Override
	protected void onDestroy() {
		// The receiver exists only after the user guide was tapped, and Android throws
		// IllegalArgumentException when unregistering a receiver that was never registered.
		if (userGuideReceiver != null)
			unregisterReceiver(userGuideReceiver);
		super.onDestroy();
	}
	
	/**
	 * Called from onCreate just before buildSharingSettings, so the builder is always set when it
	 * is used.
	 */
	public void instantiateSharingPreferencesBuilder() {
		this.sharingPreferencesBuilder = new SharingPreferenceBuilder();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sharingManager = new SharingManager(this);
		this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		pm = getPreferenceManager();

		// The root must be the activity's screen before children are added; children added without
		// an explicit order appear in the order they are added.
		root = pm.createPreferenceScreen(this);
		setPreferenceScreen(root);


		root.addPreference(buildGeneralSettings());

		recordingScreen = buildRecordingScreen();
		root.addPreference(recordingScreen);

		instantiateSharingPreferencesBuilder();
		sharingScreen = this.sharingPreferencesBuilder.buildSharingSettings(this);

		root.addPreference(sharingScreen);

		// Runs only after the sharing screen exists, because both steps add to it or to its
		// category.
		finalizeSharingPreferences();		

		buildSecuritySettings(root);
		addHelpPreference();

		addUserGuide(root);
	}


	/**
	 * Profiles go first, then the quick-sharing list, whose entries come from the same profile
	 * list.
	 */
	public void finalizeSharingPreferences() {
		addSharingProfilePreferences();
		addQuickSharingProfilePreference();		
	}
	
	public void addSharingProfilePreferences() {
		// Profile screens take orders 30, 31, … in the manager's order; three profiles get 30, 31
		// and 32.
		int i = 30;
		for (Profile profile : sharingManager.getConfiguredProfiles()) {
			PreferenceScreen ps = profile.buildProfilePreferenceScreen(pm.createPreferenceScreen(this));

			addDeletePreference(ps,profile);

			ps.setOrder(i++);
			this.sharingCategory.addPreference(ps);

		}
	}


	private void addQuickSharingProfilePreference() {
		this.quickSharingProfile = new ListPreference(sharingScreen.getContext());
		// Stores the chosen profile's UUID; an empty string, the read default, means no profile is
		// chosen.
		this.quickSharingProfile.setKey("com.zenveno.dictation.application_" + PreferenceKeys.QUICKSHARINGUUID);

		this.quickSharingProfile.setTitle(R.string.quicksharingprofile);
		setQuickSharingTitle(this.sharedPreferences.getString("com.zenveno.dictation.application_" + PreferenceKeys.QUICKSHARINGUUID, ""));  

		// The summary shows the new profile's name; returning true lets the ListPreference persist
		// the UUID.
		this.quickSharingProfile.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue ) {
				setQuickSharingTitle((String)newValue);
				return true;
			}
		});

		// The large order places the list after items in the sharing screen that have smaller
		// orders.
		this.quickSharingProfile.setOrder(990);

		// Entries must be set before the list is opened; with no profiles both arrays are empty.
		this.setQuickSharingEntries();
		sharingScreen.addPreference(this.quickSharingProfile);
	}

	private void addHelpPreference() {
		Preference helpPreference = new Preference(root.getContext());
		helpPreference.setTitle(R.string.about);
		// Opens InfoActivity; returning true marks the click as handled.
		helpPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent infoActivity = new Intent(SettingsActivity.this, InfoActivity.class);
				startActivity(infoActivity);
				return true;
			}
		});
		root.addPreference(helpPreference);

	}

	/**
	 * Tapping downloads the manual PDF through DownloadManager into the app's external files
	 * directory, then offers a chooser to open it once the download reports success.
	 */
	public void addUserGuide(PreferenceScreen screen) {
		Preference helpPreference = new Preference(root.getContext());
		helpPreference.setTitle(R.string.userguide);
		helpPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				File myfile = new File(Utils.getExternalFilesDir(SettingsActivity.this, null), "DictamusManual.pdf");
				// An earlier copy is deleted so the download writes a fresh file at the same path.
				if (myfile.exists())
					myfile.delete();

				final DownloadManager mydl = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
				String urlString = getString(R.string.manualURL);
				try {
					urlString = "http://"+urlString.replaceAll("\\$version\\$",
							getPackageManager().getPackageInfo(getPackageName(), 0).versionName.replaceAll("\\.", "_"));
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				final DownloadManager.Request myreq = new DownloadManager.Request(Uri.parse(urlString));
				myreq.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				// Kept final so the receiver can hand the same file URI to the viewer.
				final Uri destinationUri = Uri.fromFile(myfile);
				myreq.setDestinationUri(destinationUri);
				mydl.enqueue(myreq);
				// Listens for completed downloads, queries the row named by the broadcast's id,
				// and starts the chooser for a row whose status is successful.
				BroadcastReceiver receiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						String action = intent.getAction();
						if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
							// Falls back to 0 when the broadcast carries no id.
							long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
							DownloadManager.Query query = new DownloadManager.Query();
							query.setFilterById(downloadId);
							Cursor c = mydl.query(query);
							if (c.moveToFirst()) {
								do {
									int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);

									// Only a successful status opens the viewer; failed or pending
									// rows are skipped.
									if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
										String mimeType =
												MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf");

										Intent newIntent = new Intent(android.content.Intent.ACTION_VIEW);
										newIntent.setDataAndType(destinationUri, mimeType);
										Intent chooser = Intent.createChooser(newIntent, "Open manual with");
										chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
										// just in case you starting it out of an activity

										context.startActivity(chooser);

										
									}
								}
								while (c.moveToNext());
								c.close();
							}
						}
					}
				};
				// A receiver from an earlier tap gives way, so one completed download opens one chooser.
				if (userGuideReceiver != null)
					unregisterReceiver(userGuideReceiver);
				// Kept in the field so onDestroy can unregister it.
				userGuideReceiver = receiver;
				registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
						


				// Returning false leaves the click unconsumed.
				return false;
			}
		});
		screen.addPreference(helpPreference);

	}

	/**
	 * The argument must be non-null; an empty string clears the summary, and any other value is
	 * looked up as a profile UUID so its name can be shown.
	 */
	void setQuickSharingTitle(String newValue) {
		if (newValue.length() > 0){
			Profile profile = sharingManager.getProfile(newValue);
			this.quickSharingProfile.setSummary(profile.getName());
		} else {
			this.quickSharingProfile.setSummary("");
		}
	}

	/**
	 * Builds two parallel arrays of the same length, so index i pairs a profile's name with its
	 * UUID.
	 */
	protected void setQuickSharingEntries() {
		List<Profile> profileList = sharingManager.getConfiguredProfiles();
		CharSequence[] entries = new CharSequence[profileList.size()];
		CharSequence[] entryValues = new CharSequence[profileList.size()];
		int i = 0;
		for (Profile profile : sharingManager.getConfiguredProfiles()) {
			entries[i] = profile.getName();
			entryValues[i] = profile.getUuid();
			i++;

		}
		this.quickSharingProfile.setEntries(entries);
		this.quickSharingProfile.setEntryValues(entryValues);
	}

	/**
	 * Adds a security screen with two persisted checkboxes to the given root.
	 */
	public void buildSecuritySettings(PreferenceScreen root) {
		securityScreen = pm.createPreferenceScreen(this);
		securityScreen.setTitle(R.string.securitytitle);

		CheckBoxPreference deviceSecurity = new CheckBoxPreference(securityScreen.getContext());
		deviceSecurity.setTitle(R.string.enforcesecureconnections);
		deviceSecurity.setPersistent(true);
		deviceSecurity.setSummary(R.string.enforcesecureconnectionsdescription);
		deviceSecurity.setKey("com.zenveno.dictation.application_" + PreferenceKeys.ENFORESECURECONNECTIONS);

		CheckBoxPreference deleteAfterSharing = new CheckBoxPreference(securityScreen.getContext());
		deleteAfterSharing.setTitle(R.string.deleteaftersharing);
		deleteAfterSharing.setSummary(R.string.deleteaftersharingdescription);
		deleteAfterSharing.setPersistent(true);
		deleteAfterSharing.setKey("com.zenveno.dictation.application_" + PreferenceKeys.DELETEAFTERSHARING);
		securityScreen.addPreference(deviceSecurity);
		securityScreen.addPreference(deleteAfterSharing);

		root.addPreference(securityScreen);


	}

	/**
	 * Builds the general screen with one persisted checkbox and returns it for onCreate to add.
	 */
	private Preference buildGeneralSettings() {
		generalScreen = pm.createPreferenceScreen(this);
		generalScreen.setTitle(R.string.generalsettings);

		CheckBoxPreference orderNewFirst = new CheckBoxPreference(generalScreen.getContext());
		orderNewFirst.setTitle(R.string.ordernewfirst);
		orderNewFirst.setPersistent(true);
		orderNewFirst.setKey("com.zenveno.dictation.application_" + PreferenceKeys.ORDERNEWFIRST);
		generalScreen.addPreference(orderNewFirst);

		return generalScreen;

	}
	protected PreferenceScreen buildRecordingScreen() {

		recordingScreen = pm.createPreferenceScreen(this);
		recordingScreen.setTitle(R.string.recordingPreferences);

		CheckBoxPreference voiceActivation = new CheckBoxPreference(recordingScreen.getContext());
		voiceActivation.setTitle(R.string.voiceactivation);
		// Voice activation reads as on while no value has been stored.
		voiceActivation.setDefaultValue(true);
		voiceActivation.setPersistent(true);
		voiceActivation.setKey("com.zenveno.dictation.application_" + PreferenceKeys.VOICE_ACTIVATION);
		voiceActivation.setSummary(R.string.voiceactivationDescription);
		recordingScreen.addPreference(voiceActivation);


		final ListPreference samplerateListPreference = new ListPreference(recordingScreen.getContext());
		samplerateListPreference.setTitle(R.string.samplerate);
		samplerateListPreference.setKey("com.zenveno.dictation.application_" + PreferenceKeys.SAMPLERATE);

		// Only rates that appear in both the resource array and the stored scanned list can be
		// picked.
		String[][] sampleRates = getSampleRateEntries();
		samplerateListPreference.setEntries(sampleRates[0]);
		samplerateListPreference.setEntryValues(sampleRates[1]);

		samplerateListPreference.setPersistent(true);
		// Shows the stored rate, or 11025 when none is stored, followed by " Hz".
		samplerateListPreference.setSummary(this.sharedPreferences.getString("com.zenveno.dictation.application_" + PreferenceKeys.SAMPLERATE, "11025") + " Hz");
		samplerateListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue ) {
				// The new value is the raw entry value, so "44100" shows as "44100 Hz".
				newValue = (String)newValue + " Hz";
				samplerateListPreference.setSummary((CharSequence) newValue);
				return true;
			}
		});

		recordingScreen.addPreference(samplerateListPreference);

		Preference rescannerPreference = new Preference(recordingScreen.getContext());
		rescannerPreference.setTitle(R.string.rescansamplerates);
		rescannerPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent myIntent = new Intent(SettingsActivity.this, SamplerateScannerActivity.class);
				startActivity(myIntent);
				return true;
			}
		});
		rescannerPreference.setSummary(R.string.rescansampleratessummary);
		recordingScreen.addPreference(rescannerPreference);

		Preference overrideSamplerates = new Preference(recordingScreen.getContext());
		overrideSamplerates.setTitle(R.string.overridesamplerates);
		overrideSamplerates.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {

				// A confirmation dialog; only the positive button overrides the scanned rates.
				AlertDialog.Builder builder = new AlertDialog.Builder(recordingScreen.getContext());

				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							activateAllSamplerates();
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							break;
						}
					}
				};

				builder.setMessage(R.string.overridealert).setPositiveButton(R.string.ok, dialogClickListener);
				builder.setNegativeButton(R.string.cancel, dialogClickListener);

				AlertDialog dialog = builder.create();

				dialog.show();
				
				return true;
			}

			// Joins every resource rate with commas and stores the result as the scanned list,
			// then refreshes the list's choices. Values 8000 and 11025 build ",8000,11025", and
			// replaceFirst drops the leading comma to give "8000,11025".
			private void activateAllSamplerates() {
				TypedArray sampleRateStrings = getResources().obtainTypedArray(R.array.sampleRatesValues);
				String sampleRates = "";
				for (int i = 0; i < sampleRateStrings.length(); i++)
					sampleRates += "," + sampleRateStrings.getString(i);
				sampleRates = sampleRates.replaceFirst(",", "");

				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("com.zenveno.dictation.application_" + PreferenceKeys.SCANNEDSAMPLERATES, sampleRates);
				// commit writes synchronously, so getSampleRateEntries just after reads the new
				// list.
				editor.commit();
				String[][] entries = getSampleRateEntries();
				samplerateListPreference.setEntries(entries[0]);
				samplerateListPreference.setEntryValues(entries[1]);
			}
		});
		overrideSamplerates.setSummary(R.string.overridesampleratessummary);
		recordingScreen.addPreference(overrideSamplerates);

		final ListPreference gain = new ListPreference(recordingScreen.getContext());
		gain.setTitle(R.string.gain);
		gain.setKey("com.zenveno.dictation.application_" + PreferenceKeys.GAIN_LEVEL);
		gain.setEntries(R.array.gainLevel);
		gain.setEntryValues(R.array.gainLevelValues);
		gain.setPersistent(true);

		TypedArray gainLevels = getResources().obtainTypedArray(R.array.gainLevel);
		// The stored gain is parsed as an int and offset by 2 to index the label array: "0" picks
		// index 2 and "-2" picks index 0. A non-integer value throws NumberFormatException.
		String gainLabel = gainLevels.getString(Integer.parseInt(sharedPreferences.getString("com.zenveno.dictation.application_" + PreferenceKeys.GAIN_LEVEL, "0")) + 2);
		gainLevels.recycle();
		gain.setSummary(gainLabel + "%%");

		gain.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue ) {
				TypedArray gainLevels = SettingsActivity.this.getResources().obtainTypedArray(R.array.gainLevel);
				// Uses the same value-plus-2 mapping for the newly chosen gain.
				String gainLabel = gainLevels.getString(Integer.parseInt((String) newValue) + 2);
				gainLevels.recycle();
				gain.setSummary(gainLabel);
				return true;
			}
		});

		recordingScreen.addPreference(gain);

		return recordingScreen;
	}

	/**
	 * Returns a String array containing 2 String arrays 
	 * first one contains the names of the samplerates
	 * second one the values. 
	 */
	protected String[][] getSampleRateEntries() {
		// Keeps resource order and includes each resource rate that equals, ignoring case, any
		// comma-split scanned rate. With resource rates 8000, 11025 and 44100 and a stored
		// "44100,8000", the result is 8000 then 44100. An empty stored string splits into one
		// empty item that matches nothing, which leaves both arrays empty.
		TypedArray sampleRates = getResources().obtainTypedArray(R.array.sampleRatesValues);
		List<String> sampleRateList = new ArrayList<String>();
		for (int i = 0; i < sampleRates.length(); i++){
			for (String sr : sharedPreferences.getString("com.zenveno.dictation.application_" + PreferenceKeys.SCANNEDSAMPLERATES, "").split(",")){
				if (sampleRates.getString(i).equalsIgnoreCase(sr)){
					sampleRateList.add(sr);
					break;
				}
			}

		}
		sampleRates.recycle();

		// Values stay raw and labels get " Hz", at matching indexes.
		String[] entries = new String[sampleRateList.size()];
		String[] entryValues = new String[sampleRateList.size()];
		int i = 0;
		for (String sR : sampleRateList){
			entryValues[i] = sR;
			entries[i++] = sR + " Hz";
		}
		return new String[][]{entries, entryValues};
	}

	/**
	 * Adds a screen for one profile, titled from the profile's name key built from the plugin
	 * prefix, the NAME constant and its UUID.
	 */
	public PreferenceScreen addProfileScreen(Profile profile) {
		PreferenceScreen ps = profile.buildProfilePreferenceScreen(pm.createPreferenceScreen(this));

		ps.setTitle(sharedPreferences.getString("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME + profile.getUuid(), ""));

		// The order is the profile count plus 20, so with four configured profiles the screen gets
		// order 24.
		ps.setOrder(sharingManager.getConfiguredProfiles().size() + 20);
		addDeletePreference(ps,profile);
		this.sharingCategory.addPreference(ps);

		return ps;
	}


	/**
	 * Adds a delete entry to a profile's screen; the confirmation dialog cannot be dismissed with
	 * back.
	 */
	void addDeletePreference(final PreferenceScreen ps, final Profile profile) {
		Preference delPreference = new Preference(ps.getContext());

		delPreference.setTitle(R.string.deleteprofile);
		delPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {

				AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
				builder.setMessage(R.string.deleteProfileQuestion)
				.setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						// On yes, the screen is removed, the quick-sharing choice is cleared if it
						// points to this profile, the profile's data is deleted, the entries are
						// rebuilt, and the profile screen's dialog is closed.
						sharingCategory.removePreference(ps);
						// checking to see if the profile is set to be the quick sharing profile
						if (quickSharingProfile != null && quickSharingProfile.getValue() != null && quickSharingProfile.getValue().equalsIgnoreCase(profile.getUuid())){
							sharedPreferences.edit().remove("com.zenveno.dictation.application_" + PreferenceKeys.QUICKSHARINGUUID).commit();
							SettingsActivity.this.setQuickSharingTitle("");
						}

						profile.delete(PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this));
						// Rebuilt after the delete so the entries reflect the manager's current
						// list.
						setQuickSharingEntries();

						ps.getDialog().dismiss();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				return true;
			}
		});
		ps.addPreference(delPreference);

	}



}
