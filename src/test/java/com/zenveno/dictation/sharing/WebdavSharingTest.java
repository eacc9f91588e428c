/*
 * Drives real shares through SharingManager against a WebdavServer made afresh for each test in a
 * temporary folder, with user dav and a recorded dictation described as Visit notes. Each test
 * stores a profile, shares the dictation, waits for sharing to end, then compares what landed in
 * the server's directory byte for byte with the file the app exported, and reads the dictation
 * back to see whether it was marked shared. Tests needing the app's screens start the launched
 * activity and drive it before waiting; the special uploaders use fixed loopback addresses on port
 * 443.
 */
package com.zenveno.dictation.sharing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Switch;

import com.zenveno.dictation.Plugins;
import com.zenveno.dictation.R;
import com.zenveno.dictation.SharingActivity;
import com.zenveno.dictation.TestSupport;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.model.DictationManager;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.sharing.encryption.EncryptionType;
import com.zenveno.dictation.sharing.webdav.WebdavPreferences;
import com.zenveno.dictation.sharing.webdav.specialuploaders.MxSecurePreferences;
import com.zenveno.dictation.sharing.webdav.specialuploaders.MyDocsOnlinePreferences;
import com.zenveno.dictation.sharing.webdav.specialuploaders.VoicepathPreferences;
import com.zenveno.dictation.sharing.webdav.specialuploaders.VoicepathPresenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** WebDAV sharing and its special uploaders, against Tomcat's WebdavServlet on loopback. */
@RunWith(HttpClientTestRunner.class)
public class WebdavSharingTest {

    /**
     * Fresh per test, so neither the server's directory nor Tomcat's working files carry over.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private WebdavServer server;
    private Dictation dictation;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Tomcat is already running here; each test opens its own connector with listen().
        server = new WebdavServer(temp.getRoot()).user("dav", "secret");
        // The description feeds the uploaded names, as the Visit_notes suffixes below show.
        dictation = TestSupport.recordedDictation(app, 2);
        dictation.setDescription("Visit notes");
    }

    @After
    public void tearDown() throws Exception {
        // Stopping Tomcat frees every port, including the fixed 443 ones, for the next test.
        server.close();
    }

    @Test
    public void webdavPutsTheFileAndItsCompanionOverHttpWithBasicAuth() throws Exception {
        // Port 0 lets the connector pick a free port, which the settings then carry.
        Map<String, Object> settings = webdav(server.listen("127.0.0.1", 0, null), "secret");
        settings.put(PreferenceKeys.COMPANION.name(), true);
        Profile profile = share(TestSupport.storeProfile(app, Plugins.WEBDAV, "Office", settings));

        String name = profile.getWaveFileName(dictation);
        File uploaded = server.file("inbox/" + name);
        // The upload must equal the exported file exactly, so a partial or altered upload fails
        // here.
        assertArrayEquals(exported(profile), Files.readAllBytes(uploaded.toPath()));
        // The companion takes the audio name with .xml in place of .wav and records that name and
        // the uploaded size.
        String xml = text(server.file("inbox/" + name.replace(".wav", ".xml")));
        assertTrue(xml, xml.contains("<DictationFileName>" + name + "</DictationFileName>"));
        assertTrue(xml, xml.contains("<FileSize>" + uploaded.length() + "</FileSize>"));
        assertTrue(sharedNow());
    }

    @Test
    public void aFolderWithASpaceInItsNameTakesTheFileAndItsCompanion() throws Exception {
        Map<String, Object> settings = webdav(server.listen("127.0.0.1", 0, null), "secret");
        // Made on disk first, as an admin would; the name's space must survive the trip through
        // the request path.
        server.folder("my inbox");
        settings.put(WebdavPreferences.PATH.name(), "my inbox");
        settings.put(PreferenceKeys.COMPANION.name(), true);
        Profile profile = share(TestSupport.storeProfile(app, Plugins.WEBDAV, "Office", settings));

        String name = profile.getWaveFileName(dictation);
        assertArrayEquals(exported(profile), Files.readAllBytes(server.file("my inbox/" + name).toPath()));
        assertTrue(server.file("my inbox/" + name.replace(".wav", ".xml")).exists());
        assertTrue(sharedNow());
    }

    @Test
    public void anEncryptedFileAndItsCompanionKeepTheirOwnNames() throws Exception {
        Map<String, Object> settings = webdav(server.listen("127.0.0.1", 0, null), "secret");
        settings.put(PreferenceKeys.COMPANION.name(), true);
        settings.put(PreferenceKeys.ENCRYPTIONTYPE.name(), EncryptionType.GPG.name());
        settings.put(PreferenceKeys.ENCRYPTIONPASSPHRASE.name(), "correct horse");
        Profile profile = share(TestSupport.storeProfile(app, Plugins.WEBDAV, "Office", settings));

        String name = profile.getWaveFileName(dictation);
        // Encryption appends .gpg after .wav, so the companion's name swaps .wav. for .xml. and
        // ends in .xml.gpg.
        assertTrue(name, name.endsWith("Visit_notes.wav.gpg"));
        assertArrayEquals(exported(profile), Files.readAllBytes(server.file("inbox/" + name).toPath()));
        String xml = text(server.file("inbox/" + name.replace(".wav.", ".xml.")));
        assertTrue(xml, xml.contains("<DictationFileName>" + name + "</DictationFileName>"));
        assertTrue(sharedNow());
    }

    @Test
    public void webdavUploadsOverHttps() throws Exception {
        // This store is the one the test JVM trusts, so the certificate check passes without the
        // untrusted option.
        Map<String, Object> settings = webdav(server.listen("127.0.0.1", 0, WebdavServer.TRUSTED), "secret");
        settings.put(WebdavPreferences.SSL.name(), true);
        Profile profile = share(TestSupport.storeProfile(app, Plugins.WEBDAV, "Office", settings));

        String name = profile.getWaveFileName(dictation);
        assertArrayEquals(exported(profile), Files.readAllBytes(server.file("inbox/" + name).toPath()));
        // Companion is off in these settings, so no XML may appear.
        assertFalse(server.file("inbox/" + name.replace(".wav", ".xml")).exists());
        assertTrue(sharedNow());
    }

    @Test
    public void anUntrustedCertificateIsRefusedUnlessAllowed() throws Exception {
        // The same settings map serves both profiles; the second only adds SSLUNTRUSTED.
        Map<String, Object> settings = webdav(server.listen("127.0.0.1", 0, WebdavServer.untrustedKeyStore()), "secret");
        settings.put(WebdavPreferences.SSL.name(), true);
        Profile strict = share(TestSupport.storeProfile(app, Plugins.WEBDAV, "Strict", settings));
        // The refused handshake leaves no file and the dictation unshared.
        assertFalse(server.file("inbox/" + strict.getWaveFileName(dictation)).exists());
        assertFalse(sharedNow());

        settings.put(WebdavPreferences.SSLUNTRUSTED.name(), true);
        // Stored as a new profile from the changed map, so the strict profile stays as it was.
        Profile lenient = share(TestSupport.storeProfile(app, Plugins.WEBDAV, "Lenient", settings));
        assertArrayEquals(exported(lenient),
                Files.readAllBytes(server.file("inbox/" + lenient.getWaveFileName(dictation)).toPath()));
        assertTrue(sharedNow());
    }

    @Test
    public void aWrongPasswordEndsInTheFailedDialog() throws Exception {
        // Looked up without share() because the sharing screen must be started before the request
        // is answered.
        Profile profile = new SharingManager(app).getProfile(TestSupport.storeProfile(app, Plugins.WEBDAV, "Office",
                webdav(server.listen("127.0.0.1", 0, null), "wrong")));
        // Holding keeps the failing request from finishing before SharingActivity exists to show
        // the dialog; release follows its setup.
        server.hold();
        new SharingManager(app).shareDictsThroughProfile(Collections.singletonList(dictation), profile);
        Intent started = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(SharingActivity.class, started).setup();
        server.release();
        TestSupport.awaitSharing(app, 20);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.sharingfailed), shadowOf(dialog).getTitle().toString());
        // Compared verbatim, trailing space included.
        assertEquals("Could not connect to host. Please check your settings. ", shadowOf(dialog).getMessage().toString());
        assertFalse(server.file("inbox/" + profile.getWaveFileName(dictation)).exists());
        assertFalse(sharedNow());
    }

    @Test
    public void aSizeMismatchAfterTheUploadFailsTheShareBeforeTheCompanion() throws Exception {
        Map<String, Object> settings = webdav(server.listen("127.0.0.1", 0, null), "secret");
        settings.put(PreferenceKeys.COMPANION.name(), true);
        // Every PUT from here loses its last 10 bytes, so the server stores the exported length
        // minus 10.
        server.loseLastBytes(10);
        Profile profile = share(TestSupport.storeProfile(app, Plugins.WEBDAV, "Office", settings));

        String name = profile.getWaveFileName(dictation);
        assertEquals(exported(profile).length - 10, server.file("inbox/" + name).length());
        // The mismatch stops the share before the companion is sent, and the dictation stays
        // unshared.
        assertFalse(server.file("inbox/" + name.replace(".wav", ".xml")).exists());
        assertFalse(sharedNow());
    }

    @Test
    public void mxSecureUploadsToItsFixedHostUnderTheUsername() throws Exception {
        // The MxSecure profile holds only a username; the test serves this address on port 443
        // with the trusted store and expects the uploader's fixed host to reach it.
        server.listen("127.0.0.25", 443, WebdavServer.TRUSTED);
        server.user("mx1", "");
        // The file is expected here as the username, an underscore, then the description.
        server.folder("dav/dictamus");
        Profile profile = share(TestSupport.storeProfile(app, Plugins.MXSECURE, "MxSecure",
                Collections.singletonMap(MxSecurePreferences.USERNAME.name(), "mx1")));

        assertArrayEquals(exported(profile),
                Files.readAllBytes(server.file("dav/dictamus/mx1_Visit_notes.wav").toPath()));
        assertTrue(sharedNow());
    }

    @Test
    public void myDocsOnlineUploadsToItsFixedHostUnderTheDictationId() throws Exception {
        server.listen("127.0.0.23", 443, WebdavServer.TRUSTED);
        server.user("mdo", "pw");
        server.folder("Dictations");
        Map<String, Object> settings = new HashMap<>();
        settings.put(MyDocsOnlinePreferences.USERNAME.name(), "mdo");
        settings.put(MyDocsOnlinePreferences.PASSWORD.name(), "pw");
        settings.put(MyDocsOnlinePreferences.PATH.name(), "Dictations");
        Profile profile = share(TestSupport.storeProfile(app, Plugins.MYDOCSONLINE, "My Docs", settings));

        // The UUID with hyphens removed, an underscore, then the description with its space turned
        // into an underscore.
        String name = dictation.getUuid().replace("-", "") + "_Visit_notes.wav";
        assertArrayEquals(exported(profile), Files.readAllBytes(server.file("Dictations/" + name).toPath()));
        assertTrue(sharedNow());
    }

    @Test
    public void voicepathAsksTheJobFieldsAndSendsThemWithTheIma4Upload() throws Exception {
        // The host comes from settings as localhost, while the port is the fixed 443 the test
        // expects the uploader to use.
        server.listen("127.0.0.1", 443, WebdavServer.TRUSTED);
        server.user("vp", "pw");
        server.folder("jobs");
        Map<String, Object> settings = new HashMap<>();
        settings.put(VoicepathPreferences.HOST.name(), "localhost");
        settings.put(VoicepathPreferences.PATH.name(), "jobs");
        settings.put(VoicepathPreferences.USERNAME.name(), "vp");
        settings.put(VoicepathPreferences.PASSWORD.name(), "pw");
        settings.put(VoicepathPreferences.AuthorId.name(), "A12");
        settings.put(VoicepathPreferences.AuthorName.name(), "Dr Ames");
        settings.put(VoicepathPreferences.FIELD4.name(), "Patient");
        settings.put(VoicepathPreferences.FIELD5.name(), "Ward");
        // FIELD6 is labelled but left blank below, so it must not reach the XML.
        settings.put(VoicepathPreferences.FIELD6.name(), "Clinic");
        Profile profile = new SharingManager(app).getProfile(
                TestSupport.storeProfile(app, Plugins.VOICEPATH, "Voicepath", settings));

        // Shared from TestSupport.screen() instead of the application; the share first starts
        // VoicepathPresenter to ask the job fields.
        new SharingManager(TestSupport.screen()).shareDictsThroughProfile(Collections.singletonList(dictation), profile);
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(VoicepathPresenter.class.getName(), asked.getComponent().getClassName());
        VoicepathPresenter presenter = Robolectric.buildActivity(VoicepathPresenter.class, asked).setup().get();
        EditText field4 = presenter.findViewById(R.id.editText4);
        // Configured field labels show as hints.
        assertEquals("Patient", field4.getHint().toString());
        // The ampersand checks that the companion escapes XML text.
        field4.setText("Smith & Jones");
        ((EditText) presenter.findViewById(R.id.editText5)).setText("B4");
        ((Switch) presenter.findViewById(R.id.highPrioritySwitch)).setChecked(true);
        // The send button starts the upload, so waiting comes after it.
        presenter.findViewById(R.id.voicepathsendbutton).performClick();
        TestSupport.awaitSharing(app, 20);

        // Author ID, an underscore, then the UUID with hyphens turned into underscores; audio and
        // XML share this base.
        String base = "jobs/A12_" + dictation.getUuid().replace("-", "_");
        byte[] audio = Files.readAllBytes(server.file(base + ".wav").toPath());
        assertEquals("RIFF", new String(audio, 0, 4, StandardCharsets.US_ASCII));
        // Bytes 20 and 21 of a WAV header hold the little-endian format tag; 17 is IMA ADPCM, so
        // the audio was converted before upload.
        assertEquals(17, ByteBuffer.wrap(audio, 20, 2).order(ByteOrder.LITTLE_ENDIAN).getShort());
        String xml = text(server.file(base + ".xml"));
        assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DictamusExportFile>"));
        assertTrue(xml, xml.contains("<FIELD4>Smith &amp; Jones</FIELD4>"));
        assertTrue(xml, xml.contains("<FIELD5>B4</FIELD5>"));
        assertFalse(xml, xml.contains("FIELD6"));
        // Expected from the high-priority switch checked above.
        assertTrue(xml, xml.contains("<Worktype>1</Worktype>"));
        assertTrue(xml, xml.contains("<AuthorId>A12</AuthorId>"));
        assertTrue(xml, xml.contains("<AuthorName>Dr Ames</AuthorName>"));
        assertTrue(sharedNow());
    }

    /** WebDAV settings for localhost:port, folder "inbox" (present on the server), user "dav". */
    private Map<String, Object> webdav(int port, String password) {
        // Runs on every call; mkdirs leaves an existing directory as it is.
        server.folder("inbox");
        Map<String, Object> settings = new HashMap<>();
        settings.put(WebdavPreferences.HOST.name(), "localhost");
        // Stored as text, the form the preferences hold.
        settings.put(WebdavPreferences.PORT.name(), String.valueOf(port));
        settings.put(WebdavPreferences.PATH.name(), "inbox");
        settings.put(WebdavPreferences.USERNAME.name(), "dav");
        settings.put(WebdavPreferences.PASSWORD.name(), password);
        return settings;
    }

    /** Shares the dictation through the stored profile and waits for the end. */
    private Profile share(String profileId) throws Exception {
        Profile profile = new SharingManager(app).getProfile(profileId);
        new SharingManager(app).shareDictsThroughProfile(Collections.singletonList(dictation), profile);
        // Waits up to 20 seconds for the background share, so the assertions that follow see its
        // final result.
        TestSupport.awaitSharing(app, 20);
        return profile;
    }

    /** The audio file the share exported for the profile. */
    private byte[] exported(Profile profile) throws IOException {
        // The share's export for this profile, possibly encrypted or converted, is what the server
        // copy must match.
        return Files.readAllBytes(dictation.getDictationFile(profile).toPath());
    }

    /** Whether the dictation, as the app reads it back, is marked shared. */
    private boolean sharedNow() {
        // Read back by UUID, so the assertion sees the stored state rather than the test's own
        // object.
        return new DictationManager(app).getDictation(dictation.getUuid()).isShared();
    }

    private static String text(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
