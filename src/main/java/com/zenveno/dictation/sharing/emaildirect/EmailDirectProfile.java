/*
 * Keeps the settings of an email profile that sends through a configured mail server. The
 * constructor loads sender, server, SSL, authentication and account values from preferences, under
 * keys made of a prefix, the setting name and the profile UUID. The recipient is not stored with
 * them: EmailDirectPresenter supplies it at share time through setters, and getPresenterValues and
 * initPresenterValues carry it as a two-element array. buildPreferenceScreen edits the stored
 * settings in sender, server and account groups, and delete removes every key the enum names.
 */
package com.zenveno.dictation.sharing.emaildirect;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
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

import org.apache.commons.lang3.math.NumberUtils;

import java.util.ArrayList;
import java.util.List;

public class EmailDirectProfile extends Profile
{
	/**
	 * Recipient name and address are not read in the constructor; they stay null until the
	 * presenter or initPresenterValues sets them.
	 */
	protected String recipientName;
    String attachmentPath;
	String recipientEmail;
    String text, sendername, senderemail;
    boolean ssl;
    boolean auth;
    int port;
    String host, user, password;
    String emailBody;
    
    public String getRecipientName()
    {
    	return recipientName;
    }
    
    public void setRecipientName(String recipientName)
    {
    	this.recipientName = recipientName;
    }
    
    public void setRecipientEmail(String email)
    {
    	recipientEmail = email;
    }

    @Override
    public List<String> getRequiredKeys()
    {
        // HOST and SENDEREMAIL are the settings listed as required, each passed to addKeyHelper by
        // its setting name.
        List<String> requiredKeys = new ArrayList<String>();
        addKeyHelper(requiredKeys, EmailDirectPreferences.HOST.toString());
        addKeyHelper(requiredKeys, EmailDirectPreferences.SENDEREMAIL.toString());
        return requiredKeys;
    }
    
    public String getSenderemail()
    {
        return senderemail;
    }

    public String getSendername()
    {
        return sendername;
    }

    public String getText()
    {
        return text;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public boolean isSsl()
    {
        return ssl;
    }

    public boolean isAuth()
    {
        return auth;
    }

    public String getUser()
    {
        return user;
    }

    public String getPassword()
    {
        return password;
    }

    public String getRecipientEmail()
    {
        return recipientEmail;
    }

	public String getEmailBody() {
		return emailBody;
	}
	
    public String getAttachmentPath()
    {
        return attachmentPath;
    }
    
    @Override 
    public String[] getPresenterValues()
    {
    	// Index 0 is the name and index 1 the address; initPresenterValues reads the same order,
    	// so the two must change together.
    	String[] presenterValues = new String[2];
    	presenterValues[0] = recipientName;
    	presenterValues[1] = recipientEmail;
    	return presenterValues;
    }
    
    @Override
    public void initPresenterValues(String[] values)
    {
    	// Expects at least two elements in that order; a shorter array throws
    	// ArrayIndexOutOfBoundsException.
    	recipientName = values[0];
    	recipientEmail = values[1];
    }

    public EmailDirectProfile(Provider p_provider, String p_uuid)
    {
        super(p_provider, p_uuid);
        // Starts unhandled; EmailDirectPresenter sets this to true after the user enters a
        // recipient.
        intentHandled = false;
        name = sharedPreferences.getString("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME.toString() + uuid, "");
        senderemail = sharedPreferences.getString("com.zenveno.dictation.plugin_" + EmailDirectPreferences.SENDEREMAIL.toString() + uuid, "");
        sendername = sharedPreferences.getString("com.zenveno.dictation.plugin_" + EmailDirectPreferences.SENDERNAME.toString() + uuid, "");
        attachmentPath = sharedPreferences.getString("com.zenveno.dictation.plugin_" + EmailDirectPreferences.ATTACHMENTPATH.toString() + uuid, "");
        text = sharedPreferences.getString("com.zenveno.dictation.plugin_" + EmailDirectPreferences.TEXT.toString() + uuid, "");
        host = sharedPreferences.getString("com.zenveno.dictation.plugin_" + EmailDirectPreferences.HOST.toString() + uuid, "");
        // The port is read as a string because the edit field stores text, with "25" when unset,
        // cleared or not a number.
        port = NumberUtils.toInt(sharedPreferences.getString("com.zenveno.dictation.plugin_" + EmailDirectPreferences.PORT.toString() + uuid, "25"), 25);
        // SSL defaults to off and authentication to on when never stored; the screen's checkboxes
        // start the same way, so both agree on a new profile.
        ssl = sharedPreferences.getBoolean("com.zenveno.dictation.plugin_" + EmailDirectPreferences.SSL.toString() + uuid, false);
        auth = sharedPreferences.getBoolean("com.zenveno.dictation.plugin_" + EmailDirectPreferences.AUTHENTICATION.toString() + uuid, true);
        user = sharedPreferences.getString("com.zenveno.dictation.plugin_" + EmailDirectPreferences.USER.toString() + uuid, "");
        password = sharedPreferences.getString("com.zenveno.dictation.plugin_" + EmailDirectPreferences.PASSWORD.toString() + uuid, "");
    }

    @Override
    public String getWaveFileName(Dictation p_dictation)
    {
        // Colons in the base name become underscores, so "12:30" becomes "12_30".
        return super.getWaveFileName(p_dictation).replaceAll(":", "_");
    }

    public void setAttachmentPath(String attachmentPath)
    {
        this.attachmentPath = attachmentPath;
    }

    @Override
    public void delete(SharedPreferences p_sharedPreferences)
    {
        // Removes the UUID and NAME keys and one key per EmailDirectPreferences constant, password
        // included, then commits synchronously.
        SharedPreferences.Editor l_editor = p_sharedPreferences.edit();
        l_editor.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.UUID.toString() + getUuid());
        l_editor.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME.toString() + getUuid());
        for (EmailDirectPreferences l_pref : EmailDirectPreferences.values())
        {
            l_editor.remove("com.zenveno.dictation.plugin_" + l_pref.toString() + getUuid());
        }
        l_editor.commit();
    }

    @SuppressWarnings("deprecation")
    public void buildPreferenceScreen(PreferenceScreen screen)
    {
        // Builds three groups, sender, server and account, whose keys follow the pattern the
        // constructor reads.
        PreferenceCategory l_category = new PreferenceCategory(screen.getContext());
        l_category.setTitle(R.string.sender);
        screen.addPreference(l_category);

        EditTextPreference namepref = new EditTextPreference(screen.getContext());
        namepref.setKey("com.zenveno.dictation.plugin_" + EmailDirectPreferences.SENDERNAME.toString() + getUuid());
        namepref.setTitle(R.string.name);
        namepref.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
        namepref.setDialogTitle(R.string.name);
        namepref.setSummary(PreferenceManager.getDefaultSharedPreferences(context).getString(namepref.getKey(), ""));
        addPreferenceChangeListener(namepref);
        l_category.addPreference(namepref);

        EditTextPreference emailpref = new EditTextPreference(screen.getContext());
        emailpref.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailpref.setKey("com.zenveno.dictation.plugin_" + EmailDirectPreferences.SENDEREMAIL.toString() + getUuid());
        emailpref.setTitle(R.string.email);
        emailpref.setDialogTitle(R.string.email);
        emailpref.setSummary(PreferenceManager.getDefaultSharedPreferences(context).getString(emailpref.getKey(), ""));
        addPreferenceChangeListener(emailpref);
        l_category.addPreference(emailpref);
        
        PreferenceCategory l_serverCategory = new PreferenceCategory(screen.getContext());
        l_serverCategory.setTitle(R.string.smtpserver);
        screen.addPreference(l_serverCategory);
        
        EditTextPreference serverpref = new EditTextPreference(screen.getContext());
        // Plain text input, since the host is a name rather than a number.
        serverpref.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
        serverpref.setKey("com.zenveno.dictation.plugin_" + EmailDirectPreferences.HOST.toString() + getUuid());
        serverpref.setTitle(R.string.host);
        serverpref.setDialogTitle(R.string.host);
        serverpref.setSummary(PreferenceManager.getDefaultSharedPreferences(context).getString(serverpref.getKey(), ""));
        addPreferenceChangeListener(serverpref);
        l_serverCategory.addPreference(serverpref);
        
        EditTextPreference portpref = new EditTextPreference(screen.getContext());
        // The number keyboard still stores text, which the constructor parses.
        portpref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        portpref.setKey("com.zenveno.dictation.plugin_" + EmailDirectPreferences.PORT.toString() + getUuid());
        portpref.setTitle(R.string.port);
        portpref.setDialogTitle(R.string.port);
        // The summary default is empty, so an unset port shows nothing here even though the
        // constructor then uses 25.
        portpref.setSummary(PreferenceManager.getDefaultSharedPreferences(context).getString(portpref.getKey(), ""));
        addPreferenceChangeListener(portpref);
        l_serverCategory.addPreference(portpref);
        
        // No default value is set, so the box starts unchecked, matching the constructor's false
        // for SSL.
        CheckBoxPreference sslpref = new CheckBoxPreference(screen.getContext());
        sslpref.setTitle(R.string.ssl);
        sslpref.setKey("com.zenveno.dictation.plugin_" + EmailDirectPreferences.SSL.toString() + getUuid());
        l_serverCategory.addPreference(sslpref);
        
        PreferenceCategory l_accountCategory = new PreferenceCategory(screen.getContext());
        l_accountCategory.setTitle(R.string.account);
        screen.addPreference(l_accountCategory);
        
        // Both fields are created before the checkbox so that its listener can add and remove
        // them.
        final EditTextPreference userpref = new EditTextPreference(screen.getContext());
        final EditTextPreference passpref = new EditTextPreference(screen.getContext());
        CheckBoxPreference authenticationpref = new CheckBoxPreference(screen.getContext());
        authenticationpref.setTitle(R.string.authentication);
        authenticationpref.setKey("com.zenveno.dictation.plugin_" + EmailDirectPreferences.AUTHENTICATION.toString() + getUuid());
        // Checked until stored otherwise, as the constructor reads it
        authenticationpref.setDefaultValue(true);
        // user and password fields are only shown while authentication is enabled
        authenticationpref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            // Adds the user and password fields when the box is checked and removes them when it
            // is unchecked; returning true lets the new value be saved.
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                if ((Boolean) newValue)
                {
                    l_accountCategory.addPreference(userpref);
                    l_accountCategory.addPreference(passpref);
                }
                else
                {
                    l_accountCategory.removePreference(userpref);
                    l_accountCategory.removePreference(passpref);
                }
                return true;
            }
        });
        // The checkbox is added first, so it stays above the user and password fields when they
        // are appended again.
        l_accountCategory.addPreference(authenticationpref);
        
        userpref.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
        userpref.setKey("com.zenveno.dictation.plugin_" + EmailDirectPreferences.USER.toString() + getUuid());
        userpref.setTitle(R.string.username);
        userpref.setDialogTitle(R.string.username);
        userpref.setSummary(PreferenceManager.getDefaultSharedPreferences(context).getString(userpref.getKey(), ""));
        addPreferenceChangeListener(userpref);
        // Initial visibility follows the value loaded at construction, which uses the same default
        // of true as the checkbox.
        if (this.auth)
        {
            l_accountCategory.addPreference(userpref);
        }
        
        passpref.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passpref.setKey("com.zenveno.dictation.plugin_" + EmailDirectPreferences.PASSWORD.toString() + getUuid());
        passpref.setTitle(R.string.password);
        passpref.setDialogTitle(R.string.password);
        // Masks the summary: the regex "." matches each character except line breaks, so "secret"
        // shows as "******" and reveals only the length.
        passpref.setSummary(PreferenceManager.getDefaultSharedPreferences(context).getString(passpref.getKey(), "").replaceAll(".", "*"));
        addPreferenceChangeListener(passpref, true);
        if (this.auth)
        {
            l_accountCategory.addPreference(passpref);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSettingsActivityResume(SettingsActivity screen)
    {
        
    }
    
    @Override
    public Intent getPresenterIntent(){
    	// Opens EmailDirectPresenter, which expects extras holding the profile UUID under the
    	// plugin UUID key and the comma-separated dictation UUIDs under the record UUID key; the
    	// caller must add both.
    	return new Intent(context, EmailDirectPresenter.class);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean isBatchProfile()
    {
        return true;
    }

    @Override
    public boolean isProgressIndetermined()
    {
        return true;
    }
}
