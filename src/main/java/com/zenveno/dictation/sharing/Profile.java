/*
 * Holds one sharing profile's settings and turns a Dictation into an export file name. The
 * constructor reads every value through the Provider's context and fixes the export format, audio
 * exporter and encryption type as fields. buildProfilePreferenceScreen fills a PreferenceScreen in
 * a set order: the name, then the subclass's own preferences, then a general category, then an
 * optional encryption category. getWaveFileName combines the dictation's fields with the chosen
 * format number, the exporter's extension and the encryption suffix, and then passes the result
 * through sanitizeFilename. The static globalDefaultName is shared by every instance, and each
 * constructor call overwrites it.
 */
package com.zenveno.dictation.sharing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;

import com.zenveno.dictation.Plugins;
import com.zenveno.dictation.R;
import com.zenveno.dictation.SettingsActivity;
import com.zenveno.dictation.core.exception.DictamusHandleException;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.preferences.PreferenceScreenKeys;
import com.zenveno.dictation.sharing.audioexporter.AudioExporters;
import com.zenveno.dictation.sharing.encryption.EncryptionType;
import com.zenveno.dictation.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

/**
 * Base for every sharing profile. Per-profile settings live in the default SharedPreferences under
 * "com.zenveno.dictation.plugin_" + key + uuid, and app-wide settings under
 * "com.zenveno.dictation.application_" + key. All values are read once in the constructor, so later
 * preference edits only reach a newly built instance.
 */
public abstract class Profile implements Parcelable {
	/**
	 * getEncryptionSuffix returns this suffix for GPG and the next one for DCGPG, and
	 * getWaveFileName appends it after a dot.
	 */
	private static final String gpgSuffix = "gpg";
	private static final String dcGpgSuffix = "dgpg";

	/**
	 * This is the last entry and the default value of the audio format list. Each constructor
	 * replaces it with the localized R.string.globaldefault, so the literal only holds until the
	 * first profile is built.
	 */
	public static String globalDefaultName = "Global Default";

	/**
	 * buildGeneralPreferences creates this preference. Until that runs the field is null, and
	 * buildProfilePreferenceScreen reads it afterwards.
	 */
	protected ListPreference audioExporterPreference;
	
	protected Context context;
	
	protected Provider provider;

	/**
	 * This flag and the next two come from per-profile keys named after PreferenceScreenKeys and
	 * default to true. They decide which optional preference groups buildProfilePreferenceScreen
	 * adds.
	 */
	private final boolean showEncryption;

	private final boolean showAudioExporter;

	private final boolean showExportName;
	
	protected String name;

	protected String uuid;

	protected boolean deleteAfterSharing;

	/**
	 * Holds the app-wide file name format number, which defaults to 1 when the key is unset.
	 */
	protected int globalExportFilename;

	/**
	 * Holds the per-profile format number. A value of 0 means the profile uses
	 * globalExportFilename.
	 */
	protected int exportFilename;

	protected ListPreference exportNamePreference;

	EncryptionType encryptionType;

	/**
	 * Final and read once, so a passphrase changed in the preference screen is only seen by a
	 * newly built profile.
	 */
	private final String encryptionPassphrase;

	protected ListPreference encryptionPreference;

	protected EditTextPreference encryptionPassphrasePreference;

	protected SharedPreferences sharedPreferences;

	protected String audioExporterLiteral;

	protected AudioExporters audioExporter;
	
	protected String encryptionTypeLiteral;

	/**
	 * Starts false for every instance and changes only through setIntentHandled.
	 */
	protected boolean intentHandled = false;

	/**
	 * Sets the literal and the enum together, so the summary shown later in
	 * buildGeneralPreferences matches the exporter in use. It changes only this instance and
	 * writes nothing to SharedPreferences.
	 */
	public void setAudioExporter(AudioExporters audioExporter) {
		this.audioExporterLiteral = audioExporter.name();
		this.audioExporter = audioExporter;
	}

	/***
	 * This function ensures that all prerequesits for the profile to be usable
	 * are met. It checks if all required preferences are configured and if
	 * the profile specific prerequisites are met.
	 * 
	 * @return return TRUE, if all prerequesits are met. FALSE in all other
	 *         cases.
	 */
	public boolean arePrerequesitesMet() {
		// The && short-circuits, so the subclass check profilePrerequisiteMet runs only once every
		// required key exists.
		return isProfileComplete() && profilePrerequisiteMet();
	}

	/**
	 * Add a key to the local list keyToDelete for getting automatically deleted
	 * if the profile gets deleted to avoid leftover data in the
	 * SharedPreferences.
	 * 
	 * @param keys
	 *            the local instance of the profiles keyToDelete list
	 * @param partialKey
	 *            the partialKey of the to be deleted key
	 */
	protected void addKeyHelper(List<String> keys, String partialKey) {
		// Builds the same key shape as getPreferenceKey. For example, partialKey "user" with uuid
		// "abc" gives "com.zenveno.dictation.plugin_userabc".
		StringBuilder key = new StringBuilder();
		key.append("com.zenveno.dictation.plugin_");
		key.append(partialKey);
		key.append(getUuid());
		keys.add(key.toString());
	}

	/**
	 * This function checks if all required preferences exists.
	 * 
	 * @return if ALL required preferences have a value we return true or false
	 *         otherwise
	 */
	private boolean isProfileComplete() {
		// contains only tests that a key is present, so a key stored with an empty string still
		// counts. An empty required list yields true.
		for (String key : getRequiredKeys()) {
			if (!sharedPreferences.contains(key)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns a list of preferencesnames(keys) which have to be available for
	 * this profile to be completly initialized. As an example if you have
	 * username, password and server needed both the Profile and
	 * ProfilePreferencescreen should use this method to check it the
	 * preferences are available or not.
	 * 
	 * @return a list of keys which have to exist to represent a complete
	 *         profile
	 */
	public abstract List<String> getRequiredKeys();

	/**
	 * 
	 * @return whether https is mandatory
	 */
	protected boolean getEnforceSecureConnection() {
		// Reads an app-wide flag rather than a per-profile one, and it is false until it is set.
		return sharedPreferences.getBoolean(
				"com.zenveno.dictation.application_"
						+ PreferenceKeys.ENFORESECURECONNECTIONS, false);
	}

	public abstract void delete(SharedPreferences sharedPreferences);

	/**
	 * 
	 * @param provider
	 * @param uuid
	 *            the unique identifier of this profile,
	 *            {@link java.util.UUID#randomUUID()} is recommended for this
	 */
	public Profile(Provider provider, String uuid) {
		this.uuid = uuid;
		this.provider = provider;

		// Both the preferences and the context come from provider.getContext(), so the provider
		// must already hold a context when a profile is built.
		this.sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(provider.getContext());
		this.context = provider.getContext();

		// Uses the same default as the name preference in buildProfilePreferenceScreen, so an
		// unnamed profile shows the same text in both places.
		this.name = sharedPreferences.getString(
				"com.zenveno.dictation.plugin_" + PreferenceKeys.NAME + uuid,
				"New " + provider.getProviderId() + " Profile");

		// ListPreference stores its values as strings, so they are parsed here. A stored value
		// that is not a number makes parseInt throw NumberFormatException.
		this.globalExportFilename = Integer.parseInt(sharedPreferences
				.getString("com.zenveno.dictation.application_"
						+ PreferenceKeys.EXPORTFILENAME, "1"));

		this.exportFilename = Integer.parseInt(sharedPreferences.getString(
				"com.zenveno.dictation.plugin_" + PreferenceKeys.EXPORTFILENAME
						+ uuid, "0"));

		// Overwrites the static field that all profiles share with the localized text.
		globalDefaultName = context.getString(R.string.globaldefault);

		// Worked example: a profile value of "0" with a global value of "3" leaves exportFilename
		// at 3.
		if (exportFilename == 0) {
			exportFilename = globalExportFilename;
		}

		// Delete-after-sharing is read from the application-wide key, so it is the same for every
		// profile.
		this.deleteAfterSharing = sharedPreferences.getBoolean(
				"com.zenveno.dictation.application_"
						+ PreferenceKeys.DELETEAFTERSHARING, false);

		this.encryptionTypeLiteral = sharedPreferences.getString(
				"com.zenveno.dictation.plugin_" + PreferenceKeys.ENCRYPTIONTYPE
						+ uuid, EncryptionType.NONE.name());

		this.encryptionPassphrase = sharedPreferences.getString(
				"com.zenveno.dictation.plugin_"
						+ PreferenceKeys.ENCRYPTIONPASSPHRASE + uuid, "");

		// valueOf is case-sensitive and throws IllegalArgumentException for any literal that is
		// not an EncryptionType constant name. An unset key falls back to NONE.
		this.encryptionType = EncryptionType.valueOf(encryptionTypeLiteral);

		// If a profile specific AudioExporter setting is available it has to be
		// used,
		// otherwise we take the global default AudioExporter as default
		String defaultAudioExporter = sharedPreferences.getString(
				"com.zenveno.dictation.application_"
						+ PreferenceKeys.AUDIOEXPORTER,
				"WAV");

		// The comparison below ignores case. Any other literal goes to AudioExporters.valueOf,
		// which needs the exact constant name or else throws IllegalArgumentException.
		this.audioExporterLiteral = sharedPreferences.getString(
				"com.zenveno.dictation.plugin_" + PreferenceKeys.AUDIOEXPORTER
						+ uuid, "Global Default");

		// the string "Standard" also selects the global default
		if (this.audioExporterLiteral.equalsIgnoreCase("Global Default")
				|| this.audioExporterLiteral.equalsIgnoreCase("Standard")) {
			this.audioExporter = AudioExporters.valueOf(defaultAudioExporter);
		} else {
			this.audioExporter = AudioExporters.valueOf(this.audioExporterLiteral);
		}

		intentHandled = false; // make sure that every new Profile isn't
								// handled

		this.showEncryption = sharedPreferences.getBoolean(
				"com.zenveno.dictation.plugin_" + PreferenceScreenKeys.ENCRYPTION.toString() + uuid,
				true);

		this.showAudioExporter = sharedPreferences.getBoolean(
				"com.zenveno.dictation.plugin_" + PreferenceScreenKeys.AUDIOEXPORTER.toString() + uuid,
				true);

		this.showExportName = sharedPreferences.getBoolean(
				"com.zenveno.dictation.plugin_" + PreferenceScreenKeys.EXPORTNAME.toString() + uuid,
				true);

	}

	public Provider getProvider() {
		return provider;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Maps the provider key, which by default is the provider id, to a Plugins constant. It throws
	 * IllegalArgumentException when no constant has that name.
	 */
	public Plugins getType() {
		return Plugins.valueOf(provider.getProviderKey());
	}

	public String getUuid() {
		return uuid;
	}

	public String getName() {
		return name;
	}

	/**
	 * mkdir creates only the final "export" level, so the directory from Utils.getExternalFilesDir
	 * must already exist. The File is returned whether or not mkdir succeeds.
	 */
	public File getWaveDir() {
		File ret = new File(Utils.getExternalFilesDir(context, null), "export");
		if (!ret.exists()) {
			ret.mkdir();
		}
		return ret;
	}

	/**
	 * @param parcel
	 */
	public void readFromParcel(Parcel parcel) {
	}

	public abstract void onSettingsActivityResume(SettingsActivity settingsActivity);

	/**
	 * Build the PreferenceScreen which will represend all Preferences
	 * which can be modified by the user.
	 * 
	 * @param ps
	 * 		The PreferenceScreen which will hold all relevant Preferences
	 */
	public abstract void buildPreferenceScreen(final PreferenceScreen ps);

	/**
	 * Build the PreferenceScreen for this profile.
	 * 
	 * @param ps
	 * @return
	 */
	public PreferenceScreen buildProfilePreferenceScreen(
			final PreferenceScreen ps) {

		// This local shadows the name field, so the field is reached as this.name. Its key matches
		// the one the constructor reads, so edits persist to the place the next instance loads
		// from.
		EditTextPreference name = new EditTextPreference(ps.getContext());

		name.setKey("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME.toString()
				+ getUuid());
		name.setTitle(R.string.name);
		name.setDialogTitle(R.string.enterName);
		name.setText(this.name);
		name.setSummary(name.getText());
		name.setDefaultValue("New " + provider.getProviderId() + " Profile");
		ps.setTitle(this.name);
		ps.setIcon(provider.getIconDrawable(this.uuid));

		name.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// EditTextPreference passes the new text as a String, so this cast succeeds.
				// Updating the screen title as well keeps the title in step with the name.
				preference.setSummary((CharSequence) newValue);
				ps.setTitle((CharSequence) newValue);
				return true;
			}
		});

		ps.addPreference(name);

		// The subclass's preferences go in before this category, so they appear above the general
		// settings.
		PreferenceCategory pc = new PreferenceCategory(ps.getContext());
		buildPreferenceScreen(ps);
		ps.addPreference(pc);

		// This call must come before the two checks below, because it creates exportNamePreference
		// and audioExporterPreference.
		buildGeneralPreferences(pc, ps.getContext());

		if (showExportNamePreferences()) {
			pc.addPreference(exportNamePreference);
		}

		if (showAudioExporterPreferences()) {
			pc.addPreference(audioExporterPreference);
		}

		// The encryption category is added to the screen itself, after the general category,
		// rather than inside pc.
		if (showEncryptionPreferences()) {
			addEncryptionPreferences(ps);
		}

		return ps;
	}

	protected boolean showAudioExporterPreferences() {
		return this.showAudioExporter;
	}

	protected boolean showExportNamePreferences() {
		return this.showExportName;
	}

	protected boolean showEncryptionPreferences() {
		return this.showEncryption;
	}

	/**
	 * Creates the audio format and export name lists but does not add them.
	 * buildProfilePreferenceScreen chooses which ones to add.
	 */
	protected void buildGeneralPreferences(PreferenceCategory pc,
			final Context context) {

		pc.setTitle(R.string.general);

		audioExporterPreference = new ListPreference(context);
		audioExporterPreference.setTitle(context
				.getString(R.string.audioformat));
		audioExporterPreference.setKey("com.zenveno.dictation.plugin_"
				+ PreferenceKeys.AUDIOEXPORTER + uuid);
		// The array holds one slot per exporter plus one. For example, 3 exporters give 4 entries,
		// with globalDefaultName in the last slot. Entries and values are the same array, so the
		// stored value is either an exporter name or the localized default text.
		CharSequence[] audioExporterValues = new CharSequence[AudioExporters
				.values().length + 1/* globaldefault */];

		int i = 0;
		for (AudioExporters e : AudioExporters.values()) {
			audioExporterValues[i++] = e.name();
		}
		// the last entry is the globaldefault
		audioExporterValues[i++] = globalDefaultName;
		audioExporterPreference.setEntries(audioExporterValues);
		audioExporterPreference.setEntryValues(audioExporterValues);
		audioExporterPreference.setPersistent(true);
		audioExporterPreference
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						audioExporterPreference
								.setSummary((CharSequence) newValue);
						return true;
					}
				});
		audioExporterPreference.setDefaultValue(globalDefaultName);
		// Shows the stored literal, for example "Global Default" before the user has made a
		// choice.
		audioExporterPreference.setSummary(audioExporterLiteral);

		exportNamePreference = new ListPreference(context);

		exportNamePreference.setTitle(context.getString(R.string.exportFilename));
		exportNamePreference
				.setKey("com.zenveno.dictation.plugin_" + PreferenceKeys.EXPORTFILENAME + uuid);
		Resources res = context.getResources();

		final String[] exportentries = new String[res.obtainTypedArray(
				R.array.exportFilename).length() + 1 /* globaldefault */];

		for (int j = 0; j < res.obtainTypedArray(R.array.exportFilename)
				.length(); j++)
			exportentries[j] = res.obtainTypedArray(R.array.exportFilename)
					.getString(j);

		// The display texts and the stored values come from two separate arrays. The stored value
		// is later parsed as an int and used as an index into exportFilename, so the two arrays
		// must line up by position.
		exportNamePreference.setEntries(R.array.exportFilename);
		exportNamePreference.setEntryValues(R.array.exportFilenameValues);
		exportNamePreference.setPersistent(true);
		exportNamePreference.setDefaultValue("0");
		// Uses the stored format number as an index: "2" selects entry 2 of
		// R.array.exportFilename, and an unset key selects entry 0.
		exportNamePreference.setSummary(res.obtainTypedArray(R.array.exportFilename)
				.getString(
						Integer.parseInt(sharedPreferences.getString(
								"com.zenveno.dictation.plugin_"
										+ PreferenceKeys.EXPORTFILENAME + uuid,
								"0"))));
		exportNamePreference
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// Repeats the same index lookup for the newly chosen value, so the summary
						// shows the display text and not the number.
						String summary = context
								.getResources()
								.obtainTypedArray(R.array.exportFilename)
								.getString(Integer.parseInt((String) newValue));
						exportNamePreference.setSummary(summary);
						return true;
					}
				});
	}

	protected void addEncryptionPreferences(final PreferenceScreen ps) {
		PreferenceCategory pc;
		pc = new PreferenceCategory(ps.getContext());
		pc.setTitle(context.getString(R.string.encryption));
		ps.addPreference(pc);

		// Each EncryptionType constant name serves as both label and stored value, so the
		// constructor's valueOf can read the choice back.
		CharSequence[] encryptionEntries = new CharSequence[EncryptionType
				.values().length];
		int i = 0;
		for (EncryptionType e : EncryptionType.values()) {
			encryptionEntries[i++] = e.name();
		}

		encryptionPassphrasePreference = new EditTextPreference(
				ps.getContext());
		// The password variation makes the dialog's field hide the typed text.
		encryptionPassphrasePreference.getEditText().setInputType(
				InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);

		encryptionPassphrasePreference.setKey("com.zenveno.dictation.plugin_"
				+ PreferenceKeys.ENCRYPTIONPASSPHRASE + uuid);
		encryptionPassphrasePreference.setTitle(R.string.passphrase);
		encryptionPassphrasePreference
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// replaceAll treats "." as a regex that matches any character except line
						// terminators. For example, "abc" becomes "***".
						encryptionPassphrasePreference
								.setSummary(newValue.toString()
										.replaceAll(".", "*"));
						return true;
					}
				});

		encryptionPreference = new ListPreference(ps.getContext());

		encryptionPreference.setKey("com.zenveno.dictation.plugin_" + PreferenceKeys.ENCRYPTIONTYPE
				+ uuid);

		encryptionPreference.setEntries(encryptionEntries);
		encryptionPreference.setEntryValues(encryptionEntries);

		encryptionPreference.setPersistent(true);

		encryptionPreference
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						encryptionPreference
								.setSummary((CharSequence) newValue);
						// Disables the passphrase when NONE is chosen. This only happens on a
						// change, so the enabled state is not set when the screen is first built.
						if (newValue.toString().equalsIgnoreCase("NONE")) {
							encryptionPassphrasePreference.setEnabled(false);
						} else
							encryptionPassphrasePreference.setEnabled(true);

						return true;
					}
				});
		// NONE matches the constructor's fallback for an unset key.
		encryptionPreference.setDefaultValue("NONE");
		encryptionPreference.setSummary(encryptionTypeLiteral);

		pc.addPreference(encryptionPreference);
		pc.addPreference(encryptionPassphrasePreference);
	}

	/**
	 * Lets subclasses attach a summary updater to their own text fields. With password set, the
	 * summary masks the text the same way as the passphrase.
	 */
	protected void addPreferenceChangeListener(final EditTextPreference p,
			final boolean password) {
		p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				if (password)
					preference.setSummary(((CharSequence) newValue).toString()
							.replaceAll(".", "*"));
				else
					preference.setSummary((CharSequence) newValue);
				return true;
			}
		});
	}

	protected void addPreferenceChangeListener(final EditTextPreference p) {
		addPreferenceChangeListener(p, false);
	}

	/**
	 * Ignores null and empty names. It changes only the in-memory value and does not store it in
	 * SharedPreferences.
	 */
	public void setName(String name) {
		if (name != null && name.length() > 0)
			this.name = name;
	}

	public String getWaveFileName(Dictation d) {
		// Repeats the constructor's fallback, so a 0 placed in exportFilename after construction
		// still selects the global format.
		if (exportFilename == 0) {
			exportFilename = globalExportFilename;
		}
		
		String waveFileName = "";
		String barcodePrefix = "";
		
		// Adds a prefix only when a barcode exists and is non-empty. For example, "B12" becomes
		// "B12-".
		if (d.getBarcode() != null && !d.getBarcode().isEmpty()) {
			barcodePrefix = d.getBarcode() + "-";
		}
		
		// Worked example for format 2: initials "AB", description "Note" and an extension "wav"
		// give "AB - Note.wav". Sanitizing then turns this into "AB_Note.wav".
		switch (exportFilename) {
		case 1:
			waveFileName = SimpleDateFormat.getDateTimeInstance().format(
					d.getDate())
					+ " - " + barcodePrefix + d.getDescription() + "." + this.audioExporter.getFileExtension();
			break;

		case 2:
			waveFileName = sharedPreferences.getString(
					"com.zenveno.dictation.application_" + PreferenceKeys.INITIALS, "")
					+ " - " + barcodePrefix + d.getDescription() + "." + this.audioExporter.getFileExtension();
			break;

		case 3:
			waveFileName = sharedPreferences.getString(
					"com.zenveno.dictation.application_" + PreferenceKeys.INITIALS, "")
					+ " - "
					+ SimpleDateFormat.getDateTimeInstance().format(d.getDate())
					+ " - " + barcodePrefix + d.getDescription() + "." + this.audioExporter.getFileExtension();
			break;

		case 4:
			waveFileName = sharedPreferences.getString(
					"com.zenveno.dictation.application_" + PreferenceKeys.INITIALS, "")
					+ " - "
					+ context.getString(R.string.dictation)
					+ " - "
					+ d.getUuid() + "." + this.audioExporter.getFileExtension();
			break;

		case 5:
			waveFileName = barcodePrefix + d.getDescription() + "."
					+ this.audioExporter.getFileExtension();
			break;

		case 6:
			waveFileName = d.getUuid() + "." + this.audioExporter.getFileExtension();
			break;

		case 7:
			waveFileName = sharedPreferences.getString(
					"com.zenveno.dictation.application_" + PreferenceKeys.INITIALS, "")
					+ " - "
					+ SimpleDateFormat.getDateTimeInstance().format(d.getDate())
					+ "." + this.audioExporter.getFileExtension();
			break;
		// Unlike the other formats, this one places d.getBarcode() directly between " - "
		// separators and does not use barcodePrefix.
		case 8:
			waveFileName = String.format("%s - %s - %s.%s", sharedPreferences.getString(
					"com.zenveno.dictation.application_" + PreferenceKeys.INITIALS, ""), d.getBarcode(), d.getDescription(), audioExporter.getFileExtension());
			
			break;
		// Any number outside 1 to 8, such as 9, ends in this exception.
		default:
			throw new DictamusHandleException("Please define a file name format.");
		}

		// The suffix is added before sanitizing. For example, with GPG, "x.wav" becomes
		// "x.wav.gpg".
		if (!getEncryptionType().equals(EncryptionType.NONE))
			waveFileName += "." + getEncryptionSuffix();

		return sanitizeFilename(waveFileName);
	}

	/**
	 * Replaces every character outside letters, digits, underscore, dot, the listed umlauts and
	 * "/" with an underscore, then collapses runs. For example, "a - b" gives "a___b" and then
	 * "a_b". The loop is needed because a single replaceAll turns "___" into "__".
	 */
	protected String sanitizeFilename(String filename) {
		String ret = filename.replaceAll("[^a-zA-Z0-9_\\.äöüÄÖÜß/]", "_");
		while (ret.contains("__")) {
			ret = ret.replaceAll("__", "_");
		}
		return ret;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// for the case a Profile will have some more state which need to
		// be send within a parcel. We will do so in a derived implemenation.
	}

	@Override
	public int describeContents() {
		// Returns 0 because the parcel carries no file descriptors.
		return 0;
	}

	public String getInitials() {
		final String key = "com.zenveno.dictation.application_" + PreferenceKeys.INITIALS;
		return sharedPreferences.getString(key, "");
	}

	public boolean isIntentHandled() {
		return intentHandled;
	}

	public void setIntentHandled(boolean intentHandled) {
		this.intentHandled = intentHandled;
	}

	public AudioExporters getAudioExporter() {
		return audioExporter;
	}

	/**
	 * This and the next few methods are defaults that subclasses can override: no presenter
	 * values, determinate progress, no batch mode and no presenter intent.
	 */
	public String[] getPresenterValues() {
		return new String[0];
	}

	public boolean isProgressIndetermined() {
		return false;
	}

	public boolean isBatchProfile() {
		return false;
	}

	public Intent getPresenterIntent() {
		return null;
	}

	public void initPresenterValues(String[] extra_values) {
	}

	/**
	 * The name comes from whatever file Dictation.getDictationFile returns for this profile.
	 */
	public String getLocalFileName(Dictation selectedDictation) {
		return selectedDictation.getDictationFile(this).getName();
	}

	public EncryptionType getEncryptionType() {
		return encryptionType;
	}

	/**
	 * NONE yields the empty string, as does any type other than GPG and DCGPG.
	 */
	public String getEncryptionSuffix() {
		if (encryptionType.equals(EncryptionType.DCGPG))
			return dcGpgSuffix;
		else if (encryptionType.equals(EncryptionType.GPG))
			return gpgSuffix;

		return "";
	}

	public String getEncryptionPassphrase() {
		return encryptionPassphrase;
	}

	protected boolean profilePrerequisiteMet() {
		return true;
	}

	/**
	 * Produces the same key shape as addKeyHelper, so subclasses can build per-profile keys
	 * without repeating the prefix.
	 */
	public String getPreferenceKey(String key) {
		StringBuffer keyString = new StringBuffer();
		keyString.append("com.zenveno.dictation.plugin_").append(key)
				.append(getUuid());
		return keyString.toString();
	}

	/**
	 * The base class returns null here and in the next two methods. Subclasses can override these
	 * to add extra XML elements, a companion document or a value for getDCUID.
	 */
	public Map<String, String> getXmlAdditionalElements() {
		return null;
	}

	public String getXMLCompanion(Dictation d, File companionFile) {
		return null;
	}
	
	public String getDCUID() {
		return null;
	}
	
	
}
