/*
 * Holds one SFTP upload profile whose settings live in SharedPreferences under
 * "com.zenveno.dictation.plugin_" + key + uuid. The constructor takes a snapshot of host, port,
 * path, credentials, the companion flag and the screen-visibility flags. buildPreferenceScreen
 * lays out editors for the same keys, and delete removes them. getXMLCompanion checks the
 * companion flag from that snapshot to decide whether an uploaded dictation gets an XML companion.
 */
package com.zenveno.dictation.sharing.sftp;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;

import com.zenveno.dictation.R;
import com.zenveno.dictation.SettingsActivity;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.preferences.PreferenceScreenKeys;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.Provider;
import com.zenveno.dictation.sharing.XMLCompanion;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SFTPProfile extends Profile
{

    String host;

    int port;

    String path;

    String username;

    String password;
    
    /**
     * The visibility flags below are read once in the constructor from PreferenceScreenKeys
     * entries; showHost, showPath and showCompanion decide what buildPreferenceScreen adds.
     */
    private final boolean showSsl;

    private final boolean showImplicitSsl;

    private boolean showSslVerify;
    
    /**
     * Read from the per-profile COMPANION key, default false; when false, getXMLCompanion returns
     * null.
     */
    private final boolean sendCompanion;
    
    private boolean showCompanion;
    
    private boolean showPath;

    private boolean showHost;
    
    @Override
    public List<String> getRequiredKeys()
    {
        ArrayList<String> list = new ArrayList<String>();
        // Only the host is required; the port falls back to 22, and path and credentials may stay
        // empty.
        addKeyHelper( list, SFTPPreferences.HOST.toString() );
        return list;
    }

    public SFTPProfile(Provider provider, String uuid)
    {
        super(provider, uuid);

        SharedPreferences p = sharedPreferences;

        name = p.getString("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME.toString() + uuid, "");

        host = p.getString("com.zenveno.dictation.plugin_" + SFTPPreferences.HOST.toString() + uuid, "");

        // A missing port key yields "22", and a non-numeric value such as "abc" also ends up as 22
        // through the catch below.
        String portString = p.getString("com.zenveno.dictation.plugin_" + SFTPPreferences.PORT.toString() + uuid, "22");

        try
        {
            port = Integer.parseInt(portString);
        }
        catch (NumberFormatException nfe)
        {
            port = 22;
        }

        username = p.getString("com.zenveno.dictation.plugin_" + SFTPPreferences.USERNAME.toString() + uuid, "");
        password = p.getString("com.zenveno.dictation.plugin_" + SFTPPreferences.PASSWORD.toString() + uuid, "");                

        path = p.getString("com.zenveno.dictation.plugin_" + SFTPPreferences.PATH.toString() + uuid, "");
        
        sendCompanion = p.getBoolean( "com.zenveno.dictation.plugin_" + PreferenceKeys.COMPANION + uuid, false );
        
        // These visibility keys default to true, so a profile with no stored flags shows every
        // section.
        showCompanion = p.getBoolean( "com.zenveno.dictation.plugin_" + PreferenceScreenKeys.COMPANION.toString() + uuid, true );
        showPath = p.getBoolean( "com.zenveno.dictation.plugin_" + PreferenceScreenKeys.PATH.toString() + uuid, true );

        showSsl = p.getBoolean( "com.zenveno.dictation.plugin_" + PreferenceScreenKeys.SSL.toString() + uuid, true );
        showImplicitSsl = p.getBoolean( "com.zenveno.dictation.plugin_" + PreferenceScreenKeys.IMPLICITSSL.toString() + uuid, true );
        showSslVerify = p.getBoolean( "com.zenveno.dictation.plugin_" + PreferenceScreenKeys.IMPLICITSSL.toString() + uuid, true );
        showHost = p.getBoolean( "com.zenveno.dictation.plugin_" + PreferenceScreenKeys.HOST.toString() + uuid, true );
    }

    /**
     * Clears the UUID and name keys and one key per SFTPPreferences constant for this uuid, all in
     * a single synchronous commit.
     */
    @Override
    public void delete(SharedPreferences sp)
    {
        SharedPreferences.Editor e = sp.edit();

        e.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.UUID.toString() + getUuid());

        e.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME.toString() + getUuid());

        for (SFTPPreferences key : SFTPPreferences.values())
        {
            e.remove("com.zenveno.dictation.plugin_" + key.toString() + getUuid());
        }

        e.commit();
    }

    @Override
    public void onSettingsActivityResume(SettingsActivity settingsActivity)
    {

    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public String getUsername()
    {
        return username;
    }

    public String getPassword()
    {
        return password;
    }

    public String getPath()
    {
        return path;
    }

    

    /**
     * The server category is built only when host, path or companion editing is enabled, while the
     * login category is always added. Summaries are read from the default SharedPreferences
     * through context rather than from the fields, so they show the currently stored value.
     */
    @Override
    public void buildPreferenceScreen(PreferenceScreen pf)
    {
        PreferenceCategory serverCategory;
        if( showHost || showPath || showCompanion )
        {
            serverCategory = new PreferenceCategory( pf.getContext() );
            serverCategory.setTitle( R.string.server );
            pf.addPreference( serverCategory );

            // The host and port editors are created and given listeners even when showHost is
            // false, but are added to the category only when it is true, so port visibility
            // follows the host flag.
            EditTextPreference sftp_hostname = new EditTextPreference( pf.getContext() );
            sftp_hostname.setKey( "com.zenveno.dictation.plugin_" + SFTPPreferences.HOST.toString() + getUuid() );
            sftp_hostname.setTitle( R.string.host );
            sftp_hostname.setDialogTitle( R.string.host );
            sftp_hostname.setSummary( PreferenceManager.getDefaultSharedPreferences( context ).getString( sftp_hostname.getKey(), "" ) ); //$NON-NLS-1$
            addPreferenceChangeListener( sftp_hostname );
            if( showHost )
            {
                serverCategory.addPreference( sftp_hostname );
            }
            
            EditTextPreference sftp_port = new EditTextPreference(pf.getContext());
            sftp_port.setKey("com.zenveno.dictation.plugin_" + SFTPPreferences.PORT.toString() + getUuid());
            sftp_port.setTitle(R.string.port);
            // The port editor accepts plain text; the constructor turns any non-numeric entry into
            // 22.
            sftp_port.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
            sftp_port.setDialogTitle(R.string.port);
            sftp_port.setSummary(PreferenceManager.getDefaultSharedPreferences(context).getString(sftp_port.getKey(), ""));
            addPreferenceChangeListener(sftp_port);
            if( showHost )
            {
                serverCategory.addPreference(sftp_port);
            }
            
            EditTextPreference sftp_path = new EditTextPreference( pf.getContext() );
            sftp_path.setKey( "com.zenveno.dictation.plugin_" + SFTPPreferences.PATH.toString() + getUuid() );
            sftp_path.setTitle( R.string.path );
            sftp_path.setDialogTitle( R.string.path );
            sftp_path.setSummary( PreferenceManager.getDefaultSharedPreferences( context ).getString( sftp_path.getKey(), "" ) );
            addPreferenceChangeListener( sftp_path );
            if( showPath )
            {
                serverCategory.addPreference( sftp_path );
            }                        
        }

        PreferenceCategory loginCategory;
        loginCategory = new PreferenceCategory(pf.getContext());
        loginCategory.setTitle(R.string.login);
        pf.addPreference(loginCategory);

        EditTextPreference sftp_username = new EditTextPreference(pf.getContext());
        sftp_username.setKey("com.zenveno.dictation.plugin_" + SFTPPreferences.USERNAME.toString() + getUuid());
        sftp_username.setTitle(R.string.username);
        sftp_username.setDialogTitle(R.string.username);
        sftp_username.setSummary(PreferenceManager.getDefaultSharedPreferences(context).getString(sftp_username.getKey(), ""));
        addPreferenceChangeListener(sftp_username);
        loginCategory.addPreference(sftp_username);
            
        EditTextPreference sftp_password = new EditTextPreference(pf.getContext());
        sftp_password.setKey("com.zenveno.dictation.plugin_" + SFTPPreferences.PASSWORD.toString() + getUuid());
        sftp_password.setTitle(R.string.password);
        sftp_password.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        sftp_password.setDialogTitle(R.string.password);
        // Each character is masked, so a six-character password shows as ******; the extra true
        // argument is passed only for this field.
        sftp_password.setSummary(PreferenceManager.getDefaultSharedPreferences(context).getString(sftp_password.getKey(), "").replaceAll(".", "*"));
        addPreferenceChangeListener(sftp_password, true);
        loginCategory.addPreference(sftp_password);        
            
    }
    
    /**
     * Returns null unless sendCompanion is set; otherwise XMLCompanion builds the document from
     * this profile, the dictation, the app-wide initials (empty when unset), the file and
     * getXmlAdditionalElements.
     */
    @Override
    public String getXMLCompanion( Dictation dictation, File dictationFile )
    {    
        if( sendCompanion )
        {
            return XMLCompanion.getXMLCompanion( this, dictation, sharedPreferences.getString( "com.zenveno.dictation.application_" + PreferenceKeys.INITIALS, "" ), dictationFile, getXmlAdditionalElements() ); //$NON-NLS-1$
        }
        
        return null;

    }
}
