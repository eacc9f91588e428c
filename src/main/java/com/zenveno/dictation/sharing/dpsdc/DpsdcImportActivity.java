/*
 * Imports a sharing profile passed to the activity as a data URI and stores it in the default
 * SharedPreferences. On resume it builds an importer for the URI and checks whether a profile with
 * the same uuid already has a stored name. If it does, the user chooses between replacing it and
 * cancelling; otherwise the profile is stored at once. Storing writes the common keys first, then
 * the keys for the chosen uploader, and applies them in one batch. Every key is the shared plugin
 * prefix, then the key name, then the uuid, so each profile's settings sit side by side under
 * distinct keys.
 */
package com.zenveno.dictation.sharing.dpsdc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.zenveno.dictation.Plugins;
import com.zenveno.dictation.core.exception.DictamusHandleException;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.preferences.PreferenceScreenKeys;
import com.zenveno.dictation.sharing.ProviderMap;
import com.zenveno.dictation.sharing.R;
import com.zenveno.dictation.sharing.dpsdc.model.DpsdcCustomUploaders;
import com.zenveno.dictation.sharing.dpsdc.model.json.ProfileV1Content;
import com.zenveno.dictation.sharing.dpsdc.model.json.ProfileV1UploadType;
import com.zenveno.dictation.sharing.ftp.FTPPreferences;
import com.zenveno.dictation.sharing.sftp.SFTPPreferences;
import com.zenveno.dictation.sharing.specialuploaders.advoware.AdvowarePreferences;
import com.zenveno.dictation.sharing.webdav.WebdavPreferences;

import org.json.JSONException;

public class DpsdcImportActivity extends Activity {

    private SharedPreferences defaultSharedPreferences;

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        intent.getExtras();
        Uri uri = intent.getData();
        // Must be set before profileExists or persistNewProfile run, since both read this field.
        defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Declared final so the dialog's replace listener can still use the importer after
        // onResume returns. getProfileUuid throws DictamusHandleException when the document has no
        // "uuid".
        final DpsdcImporter importer = DpsdcImportFactory.createDpsdcImporter(getContentResolver(), uri);
        if (profileExists(importer.getProfileUuid())) {
            new AlertDialog.Builder(DpsdcImportActivity.this)
                    .setTitle(R.string.profile_exists)
                    .setMessage(R.string.replace_existing_profile)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Cancelling writes nothing, so the stored profile stays as it was.
                            dialog.cancel();
                        }
                    })
                    .setPositiveButton(R.string.replace, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Puts only overwrite the keys they write. Keys stored earlier for
                            // this uuid that the new uploader type does not write are kept.
                            persistNewProfile(importer);
                            dialog.dismiss();
                        }
                    }).create().show();
        } else {
            persistNewProfile(importer);
        }
    }

    private boolean profileExists(final String uuid) {
        // A profile counts as present when its name key exists, whatever other keys are stored.
        return defaultSharedPreferences.contains("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME + uuid);
    }

    private void persistNewProfile(DpsdcImporter importer) {
        // The editor is only created after the content parses. Because a JSONException skips
        // apply, a failed parse or FTP lookup stores nothing. Exceptions other than JSONException,
        // such as an unknown enum name, pass through unwrapped.
        String profileUuid = importer.getProfileUuid();
        try {
            ProfileV1Content profileV1Content = importer.getProfileV1Content();
            ProfileV1UploadType uploader = profileV1Content.getUploader();
            SharedPreferences.Editor editor = defaultSharedPreferences.edit();
            addCommonPreferenceKeys(profileUuid, profileV1Content, editor);
            // An uploader type with no branch here gets only the common keys and no TYPE key.
            if (uploader.equals(ProfileV1UploadType.ftp)) {
                addFtpPreferenceKeys(profileUuid, profileV1Content, editor);
            } else if (uploader.equals(ProfileV1UploadType.sftp)) {
                addSftpPreferenceKeys(profileUuid, profileV1Content, editor);
            } else if (uploader.equals(ProfileV1UploadType.webdav)) {
                addWebdavPreferenceKeys(profileUuid, profileV1Content, editor);
            } else if (uploader.equals(ProfileV1UploadType.custom)) {
                // Compares case-insensitively against the enum constant's name. Any other custom
                // uploader name gets only the common keys.
                if (profileV1Content.getCustomUploader().equalsIgnoreCase(DpsdcCustomUploaders.advoware.name())) {
                    addAdvowarePreferenceKeys(profileUuid, profileV1Content, editor);
                }
            }

            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so all of this profile's keys become visible together.
            editor.apply();
        } catch (JSONException e) {
            throw new DictamusHandleException(e.getMessage(), e, false);
        }
    }

    /**
     * Stores the identity, icon, audio exporter and encryption type as enum names, and sets the
     * companion flag from isXml. It also sets every listed PreferenceScreenKeys flag to false for
     * this uuid.
     */
    private void addCommonPreferenceKeys(String uuid, ProfileV1Content profileV1Content, SharedPreferences.Editor editor) {
        editor
                .putString("com.zenveno.dictation.plugin_" + PreferenceKeys.UUID + uuid, uuid)
                .putString("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME + uuid, profileV1Content.getName())
                .putString("com.zenveno.dictation.plugin_" + PreferenceKeys.ICONBASE64 + uuid, profileV1Content.getIconBase64())
                .putString("com.zenveno.dictation.plugin_" + PreferenceKeys.AUDIOEXPORTER + uuid, profileV1Content.getFormat().getAudioExporter().name())
                .putString("com.zenveno.dictation.plugin_" + PreferenceKeys.ENCRYPTIONTYPE + uuid, profileV1Content.getEncryption().getEncryptionType().name())
                .putBoolean("com.zenveno.dictation.plugin_" + PreferenceKeys.COMPANION + uuid, profileV1Content.isXml())
                .putBoolean("com.zenveno.dictation.plugin_" + PreferenceScreenKeys.HOST.toString() + uuid, false)
                .putBoolean("com.zenveno.dictation.plugin_" + PreferenceScreenKeys.PORT.toString() + uuid, false)
                .putBoolean("com.zenveno.dictation.plugin_" + PreferenceScreenKeys.PATH.toString() + uuid, false)
                .putBoolean("com.zenveno.dictation.plugin_" + PreferenceScreenKeys.COMPANION.toString() + uuid, false)
                .putBoolean("com.zenveno.dictation.plugin_" + PreferenceScreenKeys.SSL.toString() + uuid, false)
                .putBoolean("com.zenveno.dictation.plugin_" + PreferenceScreenKeys.IMPLICITSSL.toString() + uuid, false)
                .putBoolean("com.zenveno.dictation.plugin_" + PreferenceScreenKeys.VERIFYSSL.toString() + uuid, false)
                .putBoolean("com.zenveno.dictation.plugin_" + PreferenceScreenKeys.ENCRYPTION.toString() + uuid, false)
                .putBoolean("com.zenveno.dictation.plugin_" + PreferenceScreenKeys.AUDIOEXPORTER.toString() + uuid, false)
                .putBoolean("com.zenveno.dictation.plugin_" + PreferenceScreenKeys.EXPORTNAME.toString() + uuid, false);
    }

    private void addAdvowarePreferenceKeys(String uuid, ProfileV1Content profileV1Content, SharedPreferences.Editor editor) {
        // The port is stored as a string, for example 8080 as "8080". The profile path goes under
        // the DATABASE key, and the two keys with no source in the profile are stored as empty
        // strings.
        editor
                .putString("com.zenveno.dictation.plugin_" + AdvowarePreferences.HOST + uuid, profileV1Content.getHost().getHostname())
                .putString("com.zenveno.dictation.plugin_" + AdvowarePreferences.PORT + uuid, profileV1Content.getPort().toString())
                .putString("com.zenveno.dictation.plugin_" + AdvowarePreferences.DATABASE + uuid, profileV1Content.getPath())
                .putString("com.zenveno.dictation.plugin_" + AdvowarePreferences.KANZLEI + uuid, "")
                .putString("com.zenveno.dictation.plugin_" + AdvowarePreferences.DEVICEUUID + uuid, "")
                .putString("com.zenveno.dictation.plugin_" + PreferenceKeys.TYPE + uuid, ProviderMap.getProvider(Plugins.ADVOWARE).getProviderKey());
    }

    /**
     * SSL is always stored as true and SSLUNTRUSTED as false, whatever the imported profile
     * contains.
     */
    private void addWebdavPreferenceKeys(String uuid, ProfileV1Content profileV1Content, SharedPreferences.Editor editor) {
        editor
                .putString("com.zenveno.dictation.plugin_" + WebdavPreferences.HOST + uuid, profileV1Content.getHost().getHostname())
                .putString("com.zenveno.dictation.plugin_" + WebdavPreferences.PORT + uuid, profileV1Content.getPort().toString())
                .putString("com.zenveno.dictation.plugin_" + WebdavPreferences.PATH + uuid, profileV1Content.getPath())
                .putBoolean("com.zenveno.dictation.plugin_" + WebdavPreferences.SSL + uuid, true)
                .putBoolean("com.zenveno.dictation.plugin_" + WebdavPreferences.SSLUNTRUSTED + uuid, false)
                .putString("com.zenveno.dictation.plugin_" + PreferenceKeys.TYPE + uuid, ProviderMap.getProvider(Plugins.WEBDAV).getProviderKey());
    }

    /**
     * Writes no SSL flags, only host, port as a string, path and the SFTP provider key.
     */
    private void addSftpPreferenceKeys(String uuid, ProfileV1Content profileV1Content, SharedPreferences.Editor editor) {
        editor
                .putString("com.zenveno.dictation.plugin_" + SFTPPreferences.HOST + uuid, profileV1Content.getHost().getHostname())
                .putString("com.zenveno.dictation.plugin_" + SFTPPreferences.PORT + uuid, profileV1Content.getPort().toString())
                .putString("com.zenveno.dictation.plugin_" + SFTPPreferences.PATH + uuid, profileV1Content.getPath())
                .putString("com.zenveno.dictation.plugin_" + PreferenceKeys.TYPE + uuid, ProviderMap.getProvider(Plugins.SFTP).getProviderKey());
    }

    /**
     * SSL is always true here, while IMPLICITSSL comes from the profile's "fixed" object and is
     * false when that object is missing.
     */
    private void addFtpPreferenceKeys(String uuid, ProfileV1Content profileV1Content, SharedPreferences.Editor editor) throws JSONException {
        editor
                .putString("com.zenveno.dictation.plugin_" + FTPPreferences.HOST + uuid, profileV1Content.getHost().getHostname())
                .putString("com.zenveno.dictation.plugin_" + FTPPreferences.PORT + uuid, profileV1Content.getPort().toString())
                .putString("com.zenveno.dictation.plugin_" + FTPPreferences.PATH + uuid, profileV1Content.getPath())
                .putBoolean("com.zenveno.dictation.plugin_" + FTPPreferences.SSL + uuid, true)
                .putBoolean("com.zenveno.dictation.plugin_" + FTPPreferences.IMPLICITSSL + uuid, profileV1Content.getFtpImplicitTLS())
                .putString("com.zenveno.dictation.plugin_" + PreferenceKeys.TYPE + uuid, ProviderMap.getProvider(Plugins.FTP).getProviderKey());
    }
}
