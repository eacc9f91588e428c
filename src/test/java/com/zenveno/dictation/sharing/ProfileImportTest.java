/*
 * Tests importing .dpsdc sharing profiles. Each profile file is JSON holding a uuid and a content
 * object; open serves that JSON through the shadow content resolver under a documents Uri and
 * wraps it in a VIEW intent, and DpsdcImportActivity runs the import when it is set up. The tests
 * then read the stored profile through Provider or SharingManager, find it on the settings screen,
 * and in one case share through it to a local WebDAV server. A second import with the same uuid
 * must ask first and replace the profile only on the positive button. The runner loads Apache
 * HttpClient from its own jars for the WebDAV share.
 */
package com.zenveno.dictation.sharing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.zenveno.dictation.Plugins;
import com.zenveno.dictation.R;
import com.zenveno.dictation.TestSupport;
import com.zenveno.dictation.free.SettingsActivity;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.model.DictationManager;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.sharing.audioexporter.AudioExporters;
import com.zenveno.dictation.sharing.dpsdc.DpsdcImportActivity;
import com.zenveno.dictation.sharing.dpsdc.DpsdcImporterV1;
import com.zenveno.dictation.sharing.dpsdc.model.json.ProfileV1Content;
import com.zenveno.dictation.sharing.dpsdc.model.json.ProfileV1Item;
import com.zenveno.dictation.sharing.dpsdc.model.json.ProfileV1ItemType;
import com.zenveno.dictation.sharing.encryption.EncryptionType;
import com.zenveno.dictation.sharing.ftp.FTPProfile;
import com.zenveno.dictation.sharing.sftp.SFTPProfile;
import com.zenveno.dictation.sharing.specialuploaders.advoware.AdvowareProfile;
import com.zenveno.dictation.sharing.webdav.WebdavPreferences;
import com.zenveno.dictation.sharing.webdav.WebdavProfile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.UUID;

/** Importing a sharing profile file opened with the app, as a file manager hands it over. */
@RunWith(HttpClientTestRunner.class)
public class ProfileImportTest {

    /**
     * The WebDAV server keeps its files under this folder, which JUnit deletes after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void anImportedWebdavProfileAppearsInSettingsAndShares() throws Exception {
        // The server closes when the try block ends, and user sets the login it accepts.
        try (WebdavServer server = new WebdavServer(temp.getRoot()).user("dav", "secret")) {
            // Port 0 lets the system pick a free port, and the returned port is written into the
            // profile file.
            int port = server.listen("127.0.0.1", 0, WebdavServer.TRUSTED);
            // The profile's path points at this folder, so the upload must land in it.
            server.folder("inbox");
            String uuid = UUID.randomUUID().toString();
            // wav_lpcm and xml true ask for a wave file and a companion, which the assertions at
            // the end look for.
            Intent view = open(uuid, content("Firm DAV", "webdav", "localhost", port, "inbox")
                    .put("format", "wav_lpcm").put("xml", true));
            // Shows that the manifest sends this VIEW intent to the import activity, as a file
            // manager's would be.
            assertEquals(DpsdcImportActivity.class.getName(),
                    app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
            // Setting up the activity is what performs the import.
            Robolectric.buildActivity(DpsdcImportActivity.class, view).setup();

            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            // The profile file has no login, so user and password are entered through the
            // profile's preferences before sharing.
            assertNotNull(screenTitled(settings.getPreferenceScreen(), "Firm DAV"));
            ((EditTextPreference) settings.findPreference(key(WebdavPreferences.USERNAME, uuid))).setText("dav");
            ((EditTextPreference) settings.findPreference(key(WebdavPreferences.PASSWORD, uuid))).setText("secret");

            Dictation dictation = TestSupport.recordedDictation(app, 2);
            // The profile is read after the preferences are changed, so it holds the login.
            Profile profile = new SharingManager(app).getProfile(uuid);
            new SharingManager(app).shareDictsThroughProfile(Collections.singletonList(dictation), profile);
            TestSupport.awaitSharing(app, 20);

            String name = profile.getWaveFileName(dictation);
            // The uploaded bytes must equal the file exported into the profile's folder.
            assertArrayEquals(Files.readAllBytes(dictation.getDictationFile(profile).toPath()),
                    Files.readAllBytes(server.file("inbox/" + name).toPath()));
            // The companion has the wave file's name with .xml in place of .wav.
            assertTrue(server.file("inbox/" + name.replace(".wav", ".xml")).exists());
            // The dictation is read again from DictationManager, so the shared flag is checked in
            // stored state and not on the object in memory.
            assertTrue(new DictationManager(app).getDictation(dictation.getUuid()).isShared());
        }
    }

    @Test
    public void ftpSftpAndAdvowareProfilesAreStoredWithTheFileSettings() throws Exception {
        String ftp = UUID.randomUUID().toString();
        // Port 990 with fixed implicit true must give SSL with implicit SSL, mp4_aac maps to MP4,
        // gpg to GPG, and xml to the companion preference.
        import_(ftp, content("Firm FTP", "ftp", "ftp.firm.example", 990, "in/dict")
                .put("format", "mp4_aac").put("encryption", "gpg").put("xml", true)
                .put("fixed", new JSONObject().put("implicit", true)));
        String sftp = UUID.randomUUID().toString();
        // A file without format or encryption gives the WAV exporter and no encryption.
        import_(sftp, content("Firm SFTP", "sftp", "sftp.firm.example", 2222, "upload"));
        String advoware = UUID.randomUUID().toString();
        // The custom uploader named advoware yields an AdvowareProfile, whose database comes from
        // the file's path.
        import_(advoware, content("Kanzlei", "custom", "www.advo-net.net", 443, "db1")
                .put("customUploader", "advoware"));

        FTPProfile ftpProfile = (FTPProfile) Provider.getProfile(ftp, app);
        assertEquals("Firm FTP", ftpProfile.getName());
        assertEquals("ftp.firm.example", ftpProfile.getHost());
        assertEquals(990, ftpProfile.getPort());
        assertEquals("in/dict", ftpProfile.getPath());
        assertTrue(ftpProfile.getSSL());
        assertTrue(ftpProfile.isImplicitSsl());
        assertEquals(AudioExporters.MP4, ftpProfile.getAudioExporter());
        assertEquals(EncryptionType.GPG, ftpProfile.getEncryptionType());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(key(PreferenceKeys.COMPANION, ftp), false));

        SFTPProfile sftpProfile = (SFTPProfile) Provider.getProfile(sftp, app);
        assertEquals("Firm SFTP", sftpProfile.getName());
        assertEquals("sftp.firm.example", sftpProfile.getHost());
        assertEquals(2222, sftpProfile.getPort());
        assertEquals("upload", sftpProfile.getPath());
        assertEquals(AudioExporters.WAV, sftpProfile.getAudioExporter());
        assertEquals(EncryptionType.NONE, sftpProfile.getEncryptionType());

        AdvowareProfile advowareProfile = (AdvowareProfile) Provider.getProfile(advoware, app);
        assertEquals("Kanzlei", advowareProfile.getName());
        assertEquals("db1", advowareProfile.getDatabase());
        // The file names no Kanzlei, so the value is an empty string.
        assertEquals("", advowareProfile.getKanzlei());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (String name : new String[] {"Firm FTP", "Firm SFTP", "Kanzlei"}) {
            assertNotNull(name, screenTitled(settings.getPreferenceScreen(), name));
        }
    }

    @Test
    public void anExistingProfileIdIsReplacedOnlyWhenTheUserAgrees() throws Exception {
        String uuid = UUID.randomUUID().toString();
        // The first import stores the profile; the two after it reuse the same uuid.
        import_(uuid, content("Old name", "sftp", "sftp.firm.example", 22, ""));

        import_(uuid, content("New name", "sftp", "sftp.firm.example", 22, ""));
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.profile_exists), shadowOf(asked).getTitle().toString());
        assertEquals(app.getString(R.string.replace_existing_profile), shadowOf(asked).getMessage().toString());
        asked.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The dialog's click handling is run before the stored name is checked.
        ShadowLooper.idleMainLooper();
        assertEquals("Old name", Provider.getProfile(uuid, app).getName());

        import_(uuid, content("New name", "sftp", "sftp.firm.example", 22, ""));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("New name", Provider.getProfile(uuid, app).getName());
    }

    @Test
    public void aProfileKeepsItsFileNameAndMetadata() throws Exception {
        // The importer parses the JSON directly, with no activity and nothing stored, to show
        // filename and metadata survive parsing.
        ProfileV1Content content = new DpsdcImporterV1(new JSONObject().put("uuid", UUID.randomUUID().toString())
                .put("content", content("Firm FTP", "ftp", "ftp.firm.example", 21, "in")
                        .put("filename", "dictation.wav")
                        .put("metadata", new JSONArray().put(new JSONObject()
                                .put("itemKey", "client").put("type", "text").put("required", true)))))
                .getProfileV1Content();

        assertEquals("dictation.wav", content.getFilename());
        assertEquals(1, content.getMetadata().size());
        ProfileV1Item client = content.getMetadata().get(0);
        assertEquals("client", client.getItemKey());
        assertEquals(ProfileV1ItemType.text, client.getType());
        assertTrue(client.isRequired());
    }

    /** The content of a profile file, with the parts every file has. */
    private static JSONObject content(String name, String uploader, String host, int port, String path)
            throws Exception {
        return new JSONObject()
                .put("name", name)
                .put("uploader", uploader)
                .put("host", host)
                .put("port", port)
                .put("path", path)
                .put("postUploadSizeCheck", true)
                .put("settings", new org.json.JSONArray())
                .put("metadata", new org.json.JSONArray())
                .put("labels", new JSONObject());
    }

    /**
     * The VIEW intent a file manager sends for the file: a content Uri of a document named
     * "*.dpsdc", whose content the resolver serves.
     */
    private Intent open(String uuid, JSONObject content) throws Exception {
        // The random name makes each call's Uri different, so input stream suppliers registered
        // for earlier files do not clash with it.
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2F"
                + UUID.randomUUID() + ".dpsdc");
        byte[] bytes = new JSONObject().put("uuid", uuid).put("content", content).toString()
                .getBytes(StandardCharsets.UTF_8);
        // The supplier makes a new stream each time, so the file can be opened more than once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        // setDataAndType sets both together; setData or setType on its own would clear the other.
        return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/octet-stream");
    }

    /** Opens the file with the app. */
    private void import_(String uuid, JSONObject content) throws Exception {
        Robolectric.buildActivity(DpsdcImportActivity.class, open(uuid, content)).setup();
    }

    private static String key(Object preference, String uuid) {
        return "com.zenveno.dictation.plugin_" + preference + uuid;
    }

    /** The preference screen with this title somewhere under the group, or null. */
    private static PreferenceScreen screenTitled(PreferenceGroup group, String title) {
        // The search goes depth first, and a screen whose title does not match is searched too,
        // since a PreferenceScreen is also a PreferenceGroup.
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            // Titles are CharSequences and may be null, so null is skipped and contentEquals
            // compares the text.
            if (preference instanceof PreferenceScreen && preference.getTitle() != null
                    && title.contentEquals(preference.getTitle())) {
                return (PreferenceScreen) preference;
            }
            if (preference instanceof PreferenceGroup) {
                PreferenceScreen found = screenTitled((PreferenceGroup) preference, title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
