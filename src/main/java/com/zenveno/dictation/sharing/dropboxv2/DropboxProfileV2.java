/*
 * A Dropbox sharing profile that keeps its path and OAuth2 token in shared preferences, under keys
 * that end in the profile uuid. Its screen offers an authorized checkbox and a path field.
 * Checking the box opens a dialog that starts Dropbox OAuth2 and records this uuid in a static
 * field. On the next settings resume, the matching profile stores the uid and token from Auth and
 * ticks the box. Unchecking the box removes the stored token keys, and getOAuth2Token then returns
 * empty.
 */
package com.zenveno.dictation.sharing.dropboxv2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;

import com.dropbox.core.android.Auth;
import com.zenveno.dictation.R;
import com.zenveno.dictation.SettingsActivity;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.Provider;
import com.zenveno.dictation.sharing.ftp.FTPPreferences;
import com.zenveno.dictation.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class DropboxProfileV2 extends Profile {

    private String path;
    CheckBoxPreference authorize;
    /**
     * This is static so that it survives between the dialog's profile instance and the one asked
     * on resume. It is null when no authorization is pending, and only one can be pending at a
     * time.
     */
    private static String authorizeUUID;

    public DropboxProfileV2(Provider provider, String uuid) {
        super(provider, uuid);
        // This uses the same key as the path field below, read and trimmed once here with an empty
        // default, so edits made on the screen reach a new instance.
        path = sharedPreferences.getString("com.zenveno.dictation.plugin_" + FTPPreferences.PATH.toString() + uuid, "").trim();
    }

    /**
     * This never returns null: a null path becomes "", and the result is trimmed.
     */
    public String getPath() {
        if (path == null) {
            path = "";
        }
        return path.trim();
    }

    @Override
    public void delete(SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.UUID.toString() + getUuid());
        editor.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME.toString() + getUuid());
        editor.commit();
    }

    @Override
    public List<String> getRequiredKeys() {
        List<String> required = new ArrayList<String>();
        // storeKeys writes this key with the Dropbox uid once authorization succeeds.
        required.add("com.zenveno.dictation.plugin_" + DropboxPreferencesV2.TOKENKEY + getUuid());
        return required;
    }

    public String getOAuth2Token() {
        // This is empty when the profile was never authorized or was unchecked.
        return sharedPreferences.getString("com.zenveno.dictation.plugin_" + DropboxPreferencesV2.OAUTH2TOKEN + uuid, "");
    }

    @Override
    public void buildPreferenceScreen(final PreferenceScreen root) {
        authorize = new CheckBoxPreference(root.getContext());
        authorize.setKey("com.zenveno.dictation.plugin_" + DropboxPreferencesV2.AUTHORIZEKEY.name() + uuid);
        authorize.setTitle(R.string.authorized);
        authorize.setChecked(isAuthorized());
        authorize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning false on check leaves the box unticked until onSettingsActivityResume
                // ticks it after a successful login. Returning true on uncheck lets the box clear
                // once the keys are gone.
                boolean doSet = (Boolean) newValue;
                if (doSet) {
                    showDropboxDialog(root.getContext());
                    return false;
                } else {
                    deleteKeys();
                    return true;
                }
            }
        });

        EditTextPreference path = new EditTextPreference(root.getContext());
        path.setKey("com.zenveno.dictation.plugin_" + FTPPreferences.PATH.toString() + getUuid());
        path.setTitle(R.string.path);
        path.setDialogTitle(R.string.path);
        // The summary shows the path read at construction, not a value edited since.
        path.setSummary(this.path);
        addPreferenceChangeListener(path);

        root.addPreference(authorize);
        root.addPreference(path);

    }

    private boolean isAuthorized() {
        // Only the presence of the token key is checked, so a stored empty token still counts as
        // authorized.
        return sharedPreferences.contains("com.zenveno.dictation.plugin_" + DropboxPreferencesV2.OAUTH2TOKEN + getUuid());
    }

    private void showDropboxDialog(final Context context) {
        LayoutInflater factory = LayoutInflater.from(context);
        final View view = factory.inflate(R.layout.dropboxauthdialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(R.string.dropboxauthtitle).setView(view)
                                                                      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        String appKeyStr;
                                        if (Utils.isFreeVersion(context)) {
                                            appKeyStr = "YOUR_FREE_DROPBOX_APP_KEY";
                                        } else {
                                            appKeyStr = "YOUR_DROPBOX_APP_KEY";
                                        }
                                        Auth.startOAuth2Authentication(context, appKeyStr);
                                        // This is set after login starts so that the resume
                                        // handler can tell which profile asked.
                                        authorizeUUID = uuid;
                                    }
                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        authorize.setChecked(false);
                                    }
                                });
        builder.create().show();
    }

    @Override
    public void onSettingsActivityResume(SettingsActivity activity) {
        // Auth reports a uid and token only after a finished login, and the uuid check keeps other
        // profiles from taking it.
        if (authorizeUUID != null && authorizeUUID.equals(uuid) && Auth.getUid() != null && Auth.getOAuth2Token() != null) {
            try {
                String oAuth2Token = Auth.getOAuth2Token();
                storeKeys(Auth.getUid(), oAuth2Token);
                // The checkbox is fetched again by its key from the activity's sharing screen
                // rather than reusing the field.
                authorize = (CheckBoxPreference) activity.sharingScreen.findPreference("com.zenveno.dictation.plugin_" + DropboxPreferencesV2.AUTHORIZEKEY
                        .name() + uuid);
                authorize.setChecked(true);
                // Clearing it stops later resumes from storing the same token again.
                authorizeUUID = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void deleteKeys() {
        // TOKENSECRET is removed along with the uid and token keys, though storeKeys never writes
        // it.
        sharedPreferences.edit()
                         .remove("com.zenveno.dictation.plugin_" + DropboxPreferencesV2.TOKENKEY + getUuid())
                         .remove("com.zenveno.dictation.plugin_" + DropboxPreferencesV2.TOKENSECRET + getUuid())
                         .remove("com.zenveno.dictation.plugin_" + DropboxPreferencesV2.OAUTH2TOKEN + getUuid())
                         .commit();
    }

    /**
     * tokenKey receives the Dropbox uid and tokenSecret the OAuth2 token, each saved in its own
     * synchronous commit.
     */
    private void storeKeys(String tokenKey, String tokenSecret) {
        sharedPreferences.edit().putString("com.zenveno.dictation.plugin_" + DropboxPreferencesV2.TOKENKEY + getUuid(), tokenKey).commit();
        sharedPreferences.edit()
                         .putString("com.zenveno.dictation.plugin_" + DropboxPreferencesV2.OAUTH2TOKEN + getUuid(), tokenSecret)
                         .commit();
    }
}
