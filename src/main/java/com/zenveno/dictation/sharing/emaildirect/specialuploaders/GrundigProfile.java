/*
 * Holds the settings of one SMTP upload profile. The constructor loads sender, recipient, server,
 * account and default dictation fields from shared preferences, and stores a fallback subject if
 * none exists. buildPreferenceScreen and addEncryptionPreferences build the Android preference UI
 * that edits keys of the same form, and delete removes them. Before a send, getPresenterValues and
 * initPresenterValues pass the per-send fields as a fixed-order string array, and getXMLCompanion
 * turns a dictation plus these fields into an XML note. Setters and initPresenterValues change
 * only the in-memory fields, never the stored preferences.
 */
package com.zenveno.dictation.sharing.emaildirect.specialuploaders;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;

import com.zenveno.dictation.R;
import com.zenveno.dictation.SettingsActivity;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.Provider;
import com.zenveno.dictation.sharing.encryption.EncryptionType;

import org.apache.commons.lang3.math.NumberUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings profile for this upload target. Every setting lives in shared preferences under
 * "com.zenveno.dictation.plugin_" + key name + profile uuid, so several profiles can exist side by
 * side. The constructor, delete and the preference screen must all build keys the same way.
 */
public class GrundigProfile extends Profile {
	/**
	 * Values are read from preferences in the constructor; the setters and initPresenterValues
	 * replace them in memory only.
	 */
	String senderemail;
	String sendername;
	String text;
	String host;
	int port;
	boolean ssl;
	boolean auth;
	String user;
	String password;
	String recipientemail;
	String recipientname;
	String attachmentPath;
	/**
	 * highPriority has no stored setting: it starts false and changes only through setHighPriority
	 * or initPresenterValues.
	 */
	boolean highPriority;
	String workType;
	String typist;
	String author;
	String subject;
	
	/**
	 * Adds an encryption category with a yes/no list and a passphrase field, both keyed per
	 * profile uuid. The list stores the enum name while the user sees the yes/no labels, and its
	 * change listener enables or disables the passphrase field.
	 */
	@Override
	protected void addEncryptionPreferences(PreferenceScreen ps){
		PreferenceCategory pc = new PreferenceCategory(ps.getContext());
		pc.setTitle(context.getString(R.string.encryption));
		ps.addPreference(pc);
		// entryValues and entries are parallel arrays: index 0 pairs NONE with the no label and
		// index 1 pairs GPG with the yes label, so reordering one without the other mislabels the
		// stored value.
		final CharSequence[] entryValues = {EncryptionType.NONE.name(), EncryptionType.GPG.name()};
		final CharSequence[] entries = {context.getText(R.string.no), context.getText(R.string.yes)};
		this.encryptionPassphrasePreference = new EditTextPreference(ps.getContext());
		this.encryptionPassphrasePreference.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		this.encryptionPassphrasePreference.setKey("com.zenveno.dictation.plugin_" + PreferenceKeys.ENCRYPTIONPASSPHRASE + this.uuid);
		this.encryptionPassphrasePreference.setTitle(R.string.passphrase);
		this.encryptionPassphrasePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The summary never shows the passphrase itself: the regex "." turns each
				// character into an asterisk, so "secret" is shown as "******".
				encryptionPassphrasePreference.setSummary(newValue.toString().replaceAll(".", "*"));
				return true;
			}
		});
		this.encryptionPreference = new ListPreference(ps.getContext());
		this.encryptionPreference.setKey("com.zenveno.dictation.plugin_" + PreferenceKeys.ENCRYPTIONTYPE + this.uuid);
		this.encryptionPreference.setEntries(entries);
		this.encryptionPreference.setEntryValues(entryValues);
		this.encryptionPreference.setPersistent(true);
		this.encryptionPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				encryptionPreference.setSummary((CharSequence) newValue);
				// The comparison ignores case, so any value other than NONE, such as GPG, counts
				// as encryption on and enables the passphrase field.
				if (newValue.toString().equalsIgnoreCase("NONE")){
					encryptionPreference.setSummary(R.string.no);
					encryptionPassphrasePreference.setEnabled(false);
				} else {
					encryptionPreference.setSummary(R.string.yes);
					encryptionPassphrasePreference.setEnabled(true);
				}
				
				return true;
			}
		});
		this.encryptionPreference.setDefaultValue("NONE");
		// The change listener runs only on edits, so the initial summary is set here from
		// encryptionTypeLiteral; any literal other than NONE, in any case, shows yes.
		if (this.encryptionTypeLiteral.equalsIgnoreCase("NONE")){
			this.encryptionPreference.setSummary(R.string.no);
		} else {
			this.encryptionPreference.setSummary(R.string.yes);
		}
		pc.addPreference(this.encryptionPreference);
		pc.addPreference(this.encryptionPassphrasePreference);	
	}
	
	public void setAttachmentPath(String attachmentPath) {
		this.attachmentPath = attachmentPath;
	}

	public String getRecipientName() {
		return recipientname;
	}

	public void setRecipientName(String recipientname) {
		this.recipientname = recipientname;
	}

	public void setRecipientEmail(String recipientemail) {
		this.recipientemail = recipientemail;
	}

	
    /**
     * Collects the host, sender email and recipient email setting names through addKeyHelper, in
     * that order; port, user and password are not among them.
     */
    @Override
	public List<String> getRequiredKeys() {
		ArrayList<String> requiredKeys = new ArrayList<String>();
	    this.addKeyHelper(requiredKeys, GrundigPreferences.HOST.toString());
	    this.addKeyHelper(requiredKeys, GrundigPreferences.SENDEREMAIL.toString());
	    this.addKeyHelper(requiredKeys, GrundigPreferences.RECIPIENTEMAIL.toString());
		return requiredKeys;
	}
	
	public String getSenderemail() {
		return senderemail;
	}

	public String getSendername() {
		return sendername;
	}

	public String getText() {
		return text;
	}

	public String getHost() {
		return host;
	}
	
	public int getPort() {
		return port;
	}

	public boolean isSsl() {
		return ssl;
	}

	public boolean isAuth() {
		return auth;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
	
	public String getRecipientEmail() {	
		return recipientemail;
	}
	
	/**
	 * Returns the same field as getText, so setText and initPresenterValues both change the body
	 * returned here.
	 */
	public String getEmailBody(){
		return this.text;
	}
	
	public String getAttachmentPath(){
		return this.attachmentPath;
	}
	
	/**
	 * Reads every stored field for the given uuid. Missing string keys become empty strings, so
	 * getters return "" rather than null for a fresh profile. highPriority is not stored and stays
	 * false here.
	 */
	public GrundigProfile(Provider provider, String profileUuid) {
		super(provider, profileUuid);
		this.intentHandled = false;
		name = sharedPreferences.getString("com.zenveno.dictation.plugin_" +
				 PreferenceKeys.NAME.toString() + uuid, "");
		senderemail = sharedPreferences.getString("com.zenveno.dictation.plugin_" +
				 GrundigPreferences.SENDEREMAIL.toString() + uuid, "");
		sendername = sharedPreferences.getString("com.zenveno.dictation.plugin_" +
				 GrundigPreferences.SENDERNAME.toString() + uuid, "");
		attachmentPath = sharedPreferences.getString("com.zenveno.dictation.plugin_" +
				 GrundigPreferences.ATTACHMENTPATH.toString() + uuid, "");
		text = sharedPreferences.getString("com.zenveno.dictation.plugin_" +
				 GrundigPreferences.TEXT.toString() + uuid, "");
		host = sharedPreferences.getString("com.zenveno.dictation.plugin_" +
				 GrundigPreferences.HOST.toString() + uuid, "");
		// The port is stored as a string because EditTextPreference saves text. The default "25"
		// applies when the key is absent or the stored value is empty or not a number.
		port = NumberUtils.toInt(sharedPreferences.getString("com.zenveno.dictation.plugin_" +
				 GrundigPreferences.PORT.toString() + uuid, "25"), 25);
		// SSL defaults to off and authentication to on; the checkboxes in buildPreferenceScreen
		// match this, as the SSL box has no explicit default and so starts unchecked.
		ssl = sharedPreferences.getBoolean("com.zenveno.dictation.plugin_" +
				 GrundigPreferences.SSL.toString() + uuid, false);
		auth = sharedPreferences.getBoolean("com.zenveno.dictation.plugin_" +
				 GrundigPreferences.AUTHENTICATION.toString() + uuid, true);
		user = sharedPreferences.getString("com.zenveno.dictation.plugin_" +
				 GrundigPreferences.USER.toString() + uuid, "");
		password = sharedPreferences.getString("com.zenveno.dictation.plugin_" +
				 GrundigPreferences.PASSWORD.toString() + uuid, "");
		subject = sharedPreferences.getString("com.zenveno.dictation.plugin_" +
				GrundigPreferences.DEFAULTSUBJECT.toString() + uuid, "");
		// The fallback subject is written to preferences and taken by this instance too. commit()
		// writes synchronously before the constructor goes on.
		if (subject.equalsIgnoreCase("")){
			subject = "VOICE MAIL -";
			sharedPreferences.edit().putString("com.zenveno.dictation.plugin_" +
					 GrundigPreferences.DEFAULTSUBJECT.toString() + uuid, "VOICE MAIL -")
					 .commit();
		}
		typist = sharedPreferences.getString("com.zenveno.dictation.plugin_" +
				 GrundigPreferences.TYPIST.toString() + uuid, "");
		author = sharedPreferences.getString("com.zenveno.dictation.plugin_" +
				 GrundigPreferences.AUTHOR.toString() + uuid, "");
		workType = sharedPreferences.getString("com.zenveno.dictation.plugin_" +
				 GrundigPreferences.WORKTYPE.toString() + uuid, "");
		recipientemail = sharedPreferences.getString("com.zenveno.dictation.plugin_" +
				 GrundigPreferences.RECIPIENTEMAIL.toString() + uuid, "");
		recipientname = sharedPreferences.getString("com.zenveno.dictation.plugin_" +
				 GrundigPreferences.RECIPIENTNAME.toString() + uuid, "");
	}

	/**
	 * Removes this profile's uuid and name entries plus one key for every value of the settings
	 * enum, so a setting added to that enum is cleaned up without changing this method. The
	 * removals are queued on one editor and written together by commit().
	 */
	@Override
	public void delete(SharedPreferences sp){
		SharedPreferences.Editor editor = sp.edit();
		editor.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.UUID.toString() + this.getUuid());
		editor.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME.toString() + this.getUuid());
		for (GrundigPreferences p : GrundigPreferences.values()){
			editor.remove("com.zenveno.dictation.plugin_" + p.toString() + this.getUuid());	
		}
		editor.commit();
	}
	
	/**
	 * Builds five categories on the screen in this order: recipient, sender, SMTP server, account
	 * and defaults. Each text field shows its stored value as summary, read from the default
	 * shared preferences with "" for a missing key.
	 */
	@Override
	public void buildPreferenceScreen(PreferenceScreen ps) {

		// The recipient category is added to the screen before the sender one, so it appears on
		// top even though its fields are created after the sender's.
		PreferenceCategory recipientCategory = new PreferenceCategory(ps.getContext());
		recipientCategory.setTitle(R.string.recipient);
		ps.addPreference(recipientCategory);
		
	    PreferenceCategory pc = new PreferenceCategory(ps.getContext());
		pc.setTitle(R.string.sender);
		ps.addPreference(pc);

		EditTextPreference textPreference = new EditTextPreference(ps.getContext());
		textPreference.setKey("com.zenveno.dictation.plugin_" + GrundigPreferences.SENDERNAME.toString() + this.getUuid());
		textPreference.setTitle(R.string.name);
		textPreference.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
		textPreference.setDialogTitle(R.string.name);
		textPreference.setSummary(PreferenceManager.getDefaultSharedPreferences(context).
				getString(textPreference.getKey(), ""));
		addPreferenceChangeListener(textPreference);
		pc.addPreference(textPreference);
		
		textPreference = new EditTextPreference(ps.getContext());
		textPreference.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		textPreference.setKey("com.zenveno.dictation.plugin_" + GrundigPreferences.SENDEREMAIL.toString() + this.getUuid());
		textPreference.setTitle(R.string.email);
		textPreference.setDialogTitle(R.string.email);
		textPreference.setSummary(PreferenceManager.getDefaultSharedPreferences(context).
				getString(textPreference.getKey(), ""));
		addPreferenceChangeListener(textPreference);
		pc.addPreference(textPreference);
		
		textPreference = new EditTextPreference(ps.getContext());
		textPreference.setKey("com.zenveno.dictation.plugin_" + GrundigPreferences.RECIPIENTNAME.toString() + this.getUuid());
		textPreference.setTitle(R.string.name);
		textPreference.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
		textPreference.setDialogTitle(R.string.name);
		textPreference.setSummary(PreferenceManager.getDefaultSharedPreferences(context).
				getString(textPreference.getKey(), ""));
		addPreferenceChangeListener(textPreference);
		recipientCategory.addPreference(textPreference);
		
		textPreference = new EditTextPreference(ps.getContext());
		textPreference.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		textPreference.setKey("com.zenveno.dictation.plugin_" + GrundigPreferences.RECIPIENTEMAIL.toString() + this.getUuid());
		textPreference.setTitle(R.string.email);
		textPreference.setDialogTitle(R.string.email);
		textPreference.setSummary(PreferenceManager.getDefaultSharedPreferences(context).
				getString(textPreference.getKey(), ""));
		addPreferenceChangeListener(textPreference);
		recipientCategory.addPreference(textPreference);
		
		pc = new PreferenceCategory(ps.getContext());
		pc.setTitle(R.string.smtpserver);
		ps.addPreference(pc);
		
		textPreference = new EditTextPreference(ps.getContext());
		textPreference.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
		textPreference.setKey("com.zenveno.dictation.plugin_" + GrundigPreferences.HOST.toString() + this.getUuid());
		textPreference.setTitle(R.string.host);
		textPreference.setDialogTitle(R.string.host);
		textPreference.setSummary(PreferenceManager.getDefaultSharedPreferences(context).
				getString(textPreference.getKey(), ""));
		addPreferenceChangeListener(textPreference);
		pc.addPreference(textPreference);
		
		textPreference = new EditTextPreference(ps.getContext());
		// Only digits can be typed, but the value is still saved as text. The constructor parses
		// it and falls back to 25, while this summary stays blank until a port is entered.
		textPreference.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		textPreference.setKey("com.zenveno.dictation.plugin_" + GrundigPreferences.PORT.toString() + this.getUuid());
		textPreference.setTitle(R.string.port);
		textPreference.setDialogTitle(R.string.port);
		textPreference.setSummary(PreferenceManager.getDefaultSharedPreferences(context).
				getString(textPreference.getKey(), ""));
		addPreferenceChangeListener(textPreference);
		pc.addPreference(textPreference);
		
		
		CheckBoxPreference cbPreference = new CheckBoxPreference(ps.getContext());
		cbPreference.setTitle(R.string.ssl);
		cbPreference.setKey("com.zenveno.dictation.plugin_" + GrundigPreferences.SSL.toString() + this.getUuid());
		pc.addPreference(cbPreference);
		
		final PreferenceCategory account = new PreferenceCategory(ps.getContext());
		account.setTitle(R.string.account);
		ps.addPreference(account);
		
		// user and password are created before the authentication checkbox so that its listener
		// can capture them as final locals and add or remove them later.
		final EditTextPreference user = new EditTextPreference(ps.getContext());
		final EditTextPreference password = new EditTextPreference(ps.getContext());
		
		
		cbPreference = new CheckBoxPreference(ps.getContext());
		cbPreference.setTitle(R.string.authentication);
		cbPreference.setKey("com.zenveno.dictation.plugin_" + GrundigPreferences.AUTHENTICATION.toString() + this.getUuid());
		// Checked until stored otherwise, as the constructor reads it
		cbPreference.setDefaultValue(true);
		// Show the credential fields only while authentication is enabled
		cbPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		    @Override
		    public boolean onPreferenceChange(Preference preference, Object newValue) {
		    	// The checkbox passes its new state as a Boolean. Adding shows the credential
		    	// fields and removing hides them, without clearing their stored values.
		    	if ((Boolean) newValue){
		    		account.addPreference(user);
		    		account.addPreference(password);
		    	} else {
		    		account.removePreference(user);
		    		account.removePreference(password);
		    	}
		        return true;
		    }
		});
		account.addPreference(cbPreference);
		
		user.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
		user.setKey("com.zenveno.dictation.plugin_" + GrundigPreferences.USER.toString() + this.getUuid());
		user.setTitle(R.string.username);
		user.setDialogTitle(R.string.username);
		user.setSummary(PreferenceManager.getDefaultSharedPreferences(context).
				getString(user.getKey(), ""));
		addPreferenceChangeListener(user);
		// Initial visibility follows the auth field read in the constructor, not the checkbox, so
		// both must stay tied to the same key and the same default.
		if (auth){
			account.addPreference(user);
		}
		
		password.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		password.setKey("com.zenveno.dictation.plugin_" + GrundigPreferences.PASSWORD.toString() + this.getUuid());
		password.setTitle(R.string.password);
		password.setDialogTitle(R.string.password);
		// The stored password is shown masked, one asterisk per character, as in the passphrase
		// summary.
		password.setSummary(PreferenceManager.getDefaultSharedPreferences(context).
				getString(password.getKey(), "").replaceAll(".", "*"));
		addPreferenceChangeListener(password, true);
		if (auth){
			account.addPreference(password);
		}
		
		pc = new PreferenceCategory(ps.getContext());
		pc.setTitle(R.string.defaults);
		ps.addPreference(pc);
		
		textPreference = new EditTextPreference(ps.getContext());
		textPreference.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
		textPreference.setKey("com.zenveno.dictation.plugin_" + GrundigPreferences.DEFAULTSUBJECT.toString() + this.getUuid());
		textPreference.setTitle(R.string.subject);
		textPreference.setDialogTitle(R.string.subject);
		textPreference.setSummary(PreferenceManager.getDefaultSharedPreferences(context).
				getString(textPreference.getKey(), ""));
		addPreferenceChangeListener(textPreference);
		pc.addPreference(textPreference);
		
		textPreference = new EditTextPreference(ps.getContext());
		textPreference.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
		textPreference.setKey("com.zenveno.dictation.plugin_" + GrundigPreferences.TEXT.toString() + this.getUuid());
		textPreference.setTitle(R.string.defaultText);
		textPreference.setDialogTitle(R.string.defaultText);
		textPreference.setSummary(PreferenceManager.getDefaultSharedPreferences(context).
				getString(textPreference.getKey(), ""));
		addPreferenceChangeListener(textPreference);
		pc.addPreference(textPreference);
		
		textPreference = new EditTextPreference(ps.getContext());
		textPreference.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
		textPreference.setKey("com.zenveno.dictation.plugin_" + GrundigPreferences.WORKTYPE.toString() + this.getUuid());
		textPreference.setTitle(R.string.defaultWorkType);
		textPreference.setDialogTitle(R.string.defaultWorkType);
		textPreference.setSummary(PreferenceManager.getDefaultSharedPreferences(context).
				getString(textPreference.getKey(), ""));
		addPreferenceChangeListener(textPreference);
		pc.addPreference(textPreference);
		
		textPreference = new EditTextPreference(ps.getContext());
		textPreference.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
		textPreference.setKey("com.zenveno.dictation.plugin_" + GrundigPreferences.TYPIST.toString() + this.getUuid());
		textPreference.setTitle(R.string.defaultTypist);
		textPreference.setDialogTitle(R.string.defaultTypist);
		textPreference.setSummary(PreferenceManager.getDefaultSharedPreferences(context).
				getString(textPreference.getKey(), ""));
		addPreferenceChangeListener(textPreference);
		pc.addPreference(textPreference);
			
		textPreference = new EditTextPreference(ps.getContext());
		textPreference.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
		textPreference.setKey("com.zenveno.dictation.plugin_" + GrundigPreferences.AUTHOR.toString() + this.getUuid());
		textPreference.setTitle(R.string.defaultAuthor);
		textPreference.setDialogTitle(R.string.defaultAuthor);
		textPreference.setSummary(PreferenceManager.getDefaultSharedPreferences(context).
				getString(textPreference.getKey(), ""));
		addPreferenceChangeListener(textPreference);
		pc.addPreference(textPreference);
		
	}
	
	@Override
	public Intent getPresenterIntent(){
		// Explicit intent that targets the presenter class in this package, built with the
		// profile's context.
		return new Intent(context, GrundigPresenter.class);
	}

	@Override
	public boolean isProgressIndetermined(){
		return false;
	}

	public boolean isHighPriority() {
		return highPriority;
	}

	public void setHighPriority(boolean highPriority) {
		this.highPriority = highPriority;
	}

	public String getWorkType() {
		return workType;
	}

	public void setWorkType(String worktype) {
		this.workType = worktype;
	}

	public String getTypist() {
		return typist;
	}

	public void setTypist(String typist) {
		this.typist = typist;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setText(String pText) {
		this.text = pText;
	}

	@Override
	public void onSettingsActivityResume(SettingsActivity activity){
	}

	// Escapes XML special characters; null is written as "null"
	private static String escapeXml(Object value) {
		// & is replaced first so the entities added by later replacements are not escaped again:
		// "a<b" becomes "a&lt;b", whereas replacing & last would turn it into "a&amp;lt;b".
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Builds the XML note for a dictation as one string with no line breaks. A general block holds
	 * the uuid, length, file name, a fixed status and the encryption flag; a note block holds the
	 * OS, device, app version, people, dates and priority. Text values from the profile and the
	 * dictation pass through escapeXml, while the uuid, length, OS release and numbers are
	 * inserted as they are.
	 */
	@Override
	public String getXMLCompanion(Dictation dictation, File exportFile) {		
		int buildId;
		String versionName;
		// The app's own version code and name fill BuildID and VersionID. If the package lookup
		// throws NameNotFoundException, they become 0 and an empty string.
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0); 
			buildId = pInfo.versionCode;
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			buildId=0;
			versionName="";
		}

		// Both dates use this pattern, which gives twelve digits: two each for year, month, day,
		// hour on a 24-hour clock, minute and second, in the device's default time zone.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddHHmmss");
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<Dictation>");
		sb.append("<DictationGeneral>");
		sb.append("<UUID>"+dictation.getUuid()+"</UUID>");
		sb.append("<Length>"+dictation.getLength(true)+"</Length>");
		sb.append("<FileName>"+escapeXml(getWaveFileName(dictation))+"</FileName>");
		sb.append("<DictationStatus>200</DictationStatus>");
		// Encrypted is NO only for EncryptionType.NONE; every other type gives YES.
		sb.append("<Encrypted>"+(getEncryptionType().equals(EncryptionType.NONE) ? "NO" : "YES")+"</Encrypted>");
		sb.append("</DictationGeneral>");
		sb.append("<AccompanyingNote>");
		sb.append("<OS>Android</OS>");
		sb.append("<OSID>"+Build.VERSION.RELEASE+"</OSID>");
		sb.append("<WorkType>"+escapeXml(getWorkType())+"</WorkType>");
		sb.append("<EmailAddress>"+escapeXml(recipientemail)+"</EmailAddress>");
		sb.append("<BuildID>"+buildId+"</BuildID>");
		sb.append("<VersionID>"+escapeXml(versionName)+"</VersionID>");
		sb.append("<Typist>"+escapeXml(getTypist())+"</Typist>");
		sb.append("<Theme>"+escapeXml(dictation.getDescription())+"</Theme>");
		sb.append("<EmailAddressFrom>"+escapeXml(senderemail)+"</EmailAddressFrom>");
		sb.append("<CreationDate>"+simpleDateFormat.format(dictation.getDate())+"</CreationDate>");
		// Priority is 1 when high priority is set and 16 otherwise; for example, highPriority
		// false gives <Priority>16</Priority>.
		sb.append("<Priority>" + (isHighPriority() ? 1 : 16 )+ "</Priority>");
		sb.append("<Licensee>Grundig</Licensee>");
		sb.append("<DeviceID>"+escapeXml(Build.DEVICE)+"</DeviceID>");
		// RecordFinishedDate formats the same dictation.getDate() value as CreationDate.
		sb.append("<RecordFinishedDate>"+simpleDateFormat.format(dictation.getDate())+"</RecordFinishedDate>");
		sb.append("<Author>"+escapeXml(getAuthor())+"</Author>");
		sb.append("</AccompanyingNote>");
		sb.append("</Dictation>");
		return sb.toString();
	}
	
	@Override
	public String[] getPresenterValues(){
		// The order here is a contract with initPresenterValues: recipient name, recipient email,
		// priority as "true" or "false", author, typist, work type, subject, text. Changing one
		// method without the other shifts every later field.
		return new String[]{recipientname, recipientemail, 
				(highPriority ? "true" : "false"), author, typist, workType, subject, text};
	}
	
	@Override
	public void initPresenterValues(String[] pPresenterValues){
		// Expects at least eight entries in the order written by getPresenterValues. A shorter
		// array throws ArrayIndexOutOfBoundsException before all the fields are set. Values are
		// stored as given, so null entries become null fields.
		recipientname = pPresenterValues[0];
		recipientemail = pPresenterValues[1];
		// parseBoolean ignores case and maps anything other than "true", including null, to false.
		highPriority = Boolean.parseBoolean(pPresenterValues[2]);
		author = pPresenterValues[3];
		typist = pPresenterValues[4];
		workType = pPresenterValues[5];
		subject = pPresenterValues[6];
		text = pPresenterValues[7];

	}
	
	@Override
	public boolean isBatchProfile(){
		return true;
	}
}
