/*
 * Holds one FTP upload profile whose settings live in SharedPreferences under
 * "com.zenveno.dictation.plugin_" + key name + uuid. The constructor reads those keys once, writes
 * default host and port values when they are absent, and picks the audio exporter from the
 * per-profile choice or the app-wide one, narrowed to WAV or IMA4. Path and both SSL flags are
 * fixed in code rather than read from storage. The screen builders offer only initials, username,
 * password, passive mode and the narrowed exporter list, and the stored initials also shape every
 * upload file name.
 */
package com.zenveno.dictation.sharing.ftp.specialuploaders;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.text.format.DateFormat;

import com.zenveno.dictation.R;
import com.zenveno.dictation.SettingsActivity;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.sharing.Provider;
import com.zenveno.dictation.sharing.audioexporter.AudioExporters;
import com.zenveno.dictation.sharing.ftp.FTPProfile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * FTP profile for iTranscription. Host, port, path and SSL settings are fixed or hidden, so the
 * user edits only initials, username, password and passive mode. Each setting lives under
 * "com.zenveno.dictation.plugin_" + key name + uuid.
 */
public class iTranscriptionProfile extends FTPProfile
{	
	boolean passive;
	String host;
	String initials;
	int port;
	String username;
	String password;
	String path;
	boolean ssl;
	boolean implicitSsl;
	
	// iTranscription does not support any of this, so force it
	@Override
	public boolean showSSL()
	{		     
		// This override and the three below all return false, marking SSL, implicit SSL, port and
		// host as settings not shown for this profile; the values used come from fields set in the
		// constructor.
		return false;	
	}
	
	@Override
	public boolean showImplicitSSL()
	{		
		return false;	
	}
	
	@Override
	public boolean showPort()
	{		    
		return false;	
	}
	
	@Override
	public boolean showHost()
	{		
		return false;
	}
	
	@Override
	public List<String> getRequiredKeys()
	{
		ArrayList<String> list = new ArrayList<String>();
		// Only the host key is listed as required, and it exists once a profile has been
		// constructed because the constructor stores the default host when the key is missing.
		addKeyHelper(list, iTranscriptionPreferences.HOST.toString());
		
		return list;
	}
		
	public iTranscriptionProfile( Provider provider, String uuid )
	{
		super( provider, uuid );
				
		SharedPreferences p = sharedPreferences;
	    
		name = p.getString( "com.zenveno.dictation.plugin_" + PreferenceKeys.NAME.toString() + uuid, "" );
		 
	    host = p.getString( "com.zenveno.dictation.plugin_" + iTranscriptionPreferences.HOST.toString() + uuid, "ftp.itranscription.com" ); //$NON-NLS-1$		    
	    
	    if( !p.contains( "com.zenveno.dictation.plugin_" + iTranscriptionPreferences.HOST.toString() + uuid ) )
	    {
	    	// commit writes synchronously, so the host key is stored before the constructor goes
	    	// on; the port default below is stored with apply, which writes in the background.
	    	p.edit().putString( "com.zenveno.dictation.plugin_" + iTranscriptionPreferences.HOST.toString() + uuid, host ).commit();
	    }
	    
	    initials = p.getString( "com.zenveno.dictation.plugin_" + iTranscriptionPreferences.INITIALS.toString() + uuid, "" ); //$NON-NLS-1$
	    
	    // The port is stored as a string: a missing key yields "221", and an unparsable value such
	    // as "abc" falls back to 221 in the field, while the bad stored string is left as it is.
	    String portString = p.getString( "com.zenveno.dictation.plugin_" + iTranscriptionPreferences.PORT.toString() + uuid, "221" ); //$NON-NLS-1$
		
		 try
		    {
		    	port = Integer.parseInt( portString );
		    }
		    catch( NumberFormatException nfe )
		    {
		    	port = 221;
		    }
		    if( !p.contains( "com.zenveno.dictation.plugin_" + iTranscriptionPreferences.PORT.toString() + uuid ) )
		    {
		    	p.edit().putString( "com.zenveno.dictation.plugin_" + iTranscriptionPreferences.PORT.toString() + uuid, port + "" ).apply(); //$NON-NLS-1$
		    }
	    
	    username = p.getString( "com.zenveno.dictation.plugin_" + iTranscriptionPreferences.USERNAME.toString() + uuid, "" ); //$NON-NLS-1$
        password = p.getString( "com.zenveno.dictation.plugin_" + iTranscriptionPreferences.PASSWORD.toString() + uuid, "" ); //$NON-NLS-1$
        // None of these three values comes from preferences, so every instance uses an empty path,
        // SSL on and implicit SSL off.
        path = ""; //$NON-NLS-1$
        ssl = true;
        implicitSsl = false;
        
        String appExporterString = p.getString("com.zenveno.dictation.application_" + PreferenceKeys.AUDIOEXPORTER, "WAV");
		
		audioExporterLiteral = p.getString( "com.zenveno.dictation.plugin_" + PreferenceKeys.AUDIOEXPORTER + uuid, "Global Default" );
		// Either literal defers to the app-wide exporter, which is kept only if it is IMA4 or WAV;
		// for example, an app setting of "WAV" gives WAV and any other name gives IMA4. Any other
		// per-profile literal is looked up directly as an AudioExporters constant.
		if(audioExporterLiteral.equalsIgnoreCase("Global Default") || audioExporterLiteral.equalsIgnoreCase("Standard"))
		{
			// iTranscription only supports IMA4 and WAV, so this is fine to do.
			if(appExporterString.equalsIgnoreCase("IMA4") || appExporterString.equalsIgnoreCase("WAV"))
			{
				audioExporter = AudioExporters.valueOf( appExporterString );
			}
			else
			{
				audioExporter = AudioExporters.IMA4;
			}
			
		}
		else
		{
			audioExporter = AudioExporters.valueOf(audioExporterLiteral);
		}
		
	}

	@Override
	public boolean isImplicitSsl()
	{
		return implicitSsl;
	}

	@Override
	public boolean getSSL()
	{
		return ssl;
	}
	
	@Override
	public void onSettingsActivityResume(SettingsActivity settingsActivity)
	{
		
	}

	/**
	 * Removes the UUID and name keys plus one key per iTranscriptionPreferences constant for this
	 * uuid, all in one edit that is committed synchronously.
	 */
	@Override
	public void delete(SharedPreferences sp)
	{
		SharedPreferences.Editor e = sp.edit();
		
		e.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.UUID.toString() + getUuid());
		
		e.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME.toString() + getUuid());
		
		for (iTranscriptionPreferences key : iTranscriptionPreferences.values())
		{
			e.remove("com.zenveno.dictation.plugin_" + key.toString() + getUuid());
		}
		
		e.commit();
	}		   
		
	@Override
	public String getHost()
	{
		return host;
	}
	
	@Override
	public int getPort()
	{
		return port;
	}
	
	@Override
	public String getUsername()
	{
		return username;
	}

	@Override
	public String getPassword()
	{
		return password;
	}

	@Override
	public String getPath()
	{
		if( path == null )
		{
			path = ""; //$NON-NLS-1$
		}
		return path;
	}

	

	/**
	 * Joins "MOBI-", the upper-cased initials, today's month and day formatted as MMdd, and the
	 * dictation uuid with every hyphen removed, ending in ".WAV"; for example, initials "abc" and
	 * uuid "12-ab" give MOBI-ABC-<MMdd>-12ab.WAV.
	 */
	@Override
	public String getWaveFileName(Dictation dictation)
	{
		// Something like this: MOBI-XYZ-0630-89d0889697db3e01b63c9d925b9f1bc3.WAV
		return "MOBI-" + initials.toUpperCase() + "-" + DateFormat.format("MMdd", new Date()) + "-" + dictation.getUuid().replaceAll("-", "") +  ".WAV";
	}
	
	/**
	 * The initials, username and password editors use the same keys the constructor reads, so
	 * edits made here are picked up by the next profile built for this uuid.
	 */
	@Override
	public void buildPreferenceScreen( PreferenceScreen pf )
	{
		PreferenceCategory loginCategory;
		loginCategory = new PreferenceCategory( pf.getContext() );
		loginCategory.setTitle( R.string.login );
		pf.addPreference( loginCategory );

		EditTextPreference itranscription_initials = new EditTextPreference( pf.getContext() );
		itranscription_initials.setKey( "com.zenveno.dictation.plugin_" + iTranscriptionPreferences.INITIALS.toString() + getUuid() );
		itranscription_initials.setTitle( R.string.initials );
		itranscription_initials.setDialogTitle( R.string.initials );
		itranscription_initials.setSummary( initials );
		addPreferenceChangeListener( itranscription_initials );
		loginCategory.addPreference( itranscription_initials );

		EditTextPreference itranscription_username = new EditTextPreference( pf.getContext() );
		itranscription_username.setKey( "com.zenveno.dictation.plugin_" + iTranscriptionPreferences.USERNAME.toString() + getUuid() );
		itranscription_username.setTitle( R.string.username );
		itranscription_username.setDialogTitle( R.string.username );
		itranscription_username.setSummary( username );
		addPreferenceChangeListener( itranscription_username );
		loginCategory.addPreference( itranscription_username );

		EditTextPreference itranscription_password = new EditTextPreference( pf.getContext() );
		itranscription_password.setKey( "com.zenveno.dictation.plugin_" + iTranscriptionPreferences.PASSWORD.toString() + getUuid() );
		itranscription_password.setTitle( R.string.password );
		itranscription_password.getEditText().setInputType( InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD );
		itranscription_password.setDialogTitle( R.string.password );
		// The summary shows one asterisk per character, so a five-character password appears as
		// *****; the extra true argument is passed only for this field.
		itranscription_password.setSummary( password.replaceAll( ".", "*" ) );
		addPreferenceChangeListener( itranscription_password, true );
		loginCategory.addPreference( itranscription_password );

		PreferenceCategory serverCategory = new PreferenceCategory( pf.getContext() );
		serverCategory.setTitle( R.string.server );
		pf.addPreference( serverCategory );

		CheckBoxPreference itranscription_passivemode = new CheckBoxPreference( pf.getContext() );
		itranscription_passivemode.setTitle( R.string.passive );
		itranscription_passivemode.setPersistent(true);
		// The key is formed from the PASSIVE constant itself, and the checkbox has no summary, so
		// its checked state is the only visible value.
		itranscription_passivemode.setKey( "com.zenveno.dictation.plugin_" + iTranscriptionPreferences.PASSIVE + getUuid() );
		serverCategory.addPreference( itranscription_passivemode );
	}
	
	/**
	 * Takes the inherited screen, points audioExporterPreference at the per-profile key the
	 * constructor reads, and limits its choices to WAV, IMA4 and the global-default entry. Entries
	 * and values are the same array, so the stored string is the shown name.
	 */
	@Override
	public PreferenceScreen buildProfilePreferenceScreen( PreferenceScreen pf )
	{
		PreferenceScreen ps = super.buildProfilePreferenceScreen(pf);
		
		audioExporterPreference.setKey( "com.zenveno.dictation.plugin_" + PreferenceKeys.AUDIOEXPORTER + uuid );
		
		CharSequence[] entriesAndValues = { AudioExporters.WAV.name(), AudioExporters.IMA4.name(), globalDefaultName };
		
		audioExporterPreference.setEntries(entriesAndValues);
		audioExporterPreference.setEntryValues(entriesAndValues);
		
		return ps;
	}
}
