/*
 * Runs whole shares of a 30-second dictation against a local server that records each uploaded
 * file, each chunk request and each link request as JSON. The tests check that the exported WAV
 * arrives unchanged in two chunks with only the last closing the file, and that the link carries
 * length, description, database and Kanzlei fields. They also check that cancelling after the
 * first chunk leaves nothing linked, and that a refused login ends in a FAILED broadcast before
 * any upload.
 */
package com.zenveno.dictation.sharing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zenveno.dictation.Constants;
import com.zenveno.dictation.Plugins;
import com.zenveno.dictation.TestSupport;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.model.DictationManager;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.receivers.SharingEvent;
import com.zenveno.dictation.sharing.audioexporter.AudioExporters;
import com.zenveno.dictation.sharing.specialuploaders.advoware.AdvowarePreferences;
import com.zenveno.dictation.sharing.specialuploaders.advoware.AdvowareWorker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Advoware sharing against the stand-in of its upload API on www.advo-net.net:443. */
@RunWith(HttpClientTestRunner.class)
public class AdvowareSharingTest {

    private Application app;
    private AdvowareApiServer api;
    private Dictation dictation;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server accepts this user and password; the test that shares with any other password
        // gets 401.
        api = new AdvowareApiServer("anwalt", "geheim");
        // 30 s of WAV exceed 600000 bytes, enough for the upload to need two chunks.
        dictation = TestSupport.recordedDictation(app, 30);
        dictation.setDescription("Visit notes");
    }

    @After
    public void tearDown() {
        // Closes the server each test opens in setUp.
        api.close();
    }

    @Test
    public void advowareSendsTheFileInBase64ChunksAndLinksItToTheCase() throws Exception {
        Profile profile = share("geheim");

        // The export the share wrote, read back to compare byte for byte.
        byte[] exported = Files.readAllBytes(dictation.getDictationFile(profile).toPath());
        assertTrue(exported.length > 600000);
        assertEquals(1, api.files.size());
        String stored = api.files.keySet().iterator().next();
        // The stored name ends in an underscore and the profile's WAV file name.
        assertTrue(stored, stored.endsWith("_" + profile.getWaveFileName(dictation)));
        assertArrayEquals(exported, api.files.get(stored));
        // Two requests for one file; only the second sets CloseFile.
        assertEquals(2, api.chunks.size());
        assertFalse(api.chunks.get(0).getBoolean("CloseFile"));
        assertTrue(api.chunks.get(1).getBoolean("CloseFile"));
        JSONObject link = api.links.get(0);
        // The link names the stored file and carries the recording's length in seconds.
        assertEquals(stored, link.getString("File"));
        assertEquals(30, link.getInt("Seconds"));
        assertEquals("Visit notes", link.getString("Bemerkung"));
        assertEquals("db1", link.getString("Database"));
        assertEquals("K1", link.getString("Kanzlei"));
        // Read back through DictationManager, so the shared flag checked is the stored one.
        assertTrue(new DictationManager(app).getDictation(dictation.getUuid()).isShared());
    }

    @Test
    public void aDescriptionWithUmlautsReachesTheCaseIntact() throws Exception {
        // Non-ASCII text has to survive the JSON request unchanged.
        dictation.setDescription("Aktennotiz Müller");
        share("geheim");

        assertEquals("Aktennotiz Müller", api.links.get(0).getString("Bemerkung"));
    }

    @Test
    public void aShareCancelledBetweenChunksIsNotLinked() throws Exception {
        // Cancels the worker from its own progress report after the first chunk; the isCancelled
        // check keeps cancel from running again.
        AdvowareWorker worker = new AdvowareWorker(profile("geheim"), Collections.singletonList(dictation)) {
            @Override
            protected void sendSharingProgress(int progress) {
                super.sendSharingProgress(progress);
                if (progress > 0 && !isCancelled()) {
                    cancel();
                }
            }
        };

        // start runs on the test thread, so the assertions below see the finished run.
        worker.start();

        // Exactly one chunk went out, so the cancel stopped both the next chunk and the link.
        assertEquals(1, api.chunks.size());
        assertTrue(api.links.isEmpty());
        assertFalse(new DictationManager(app).getDictation(dictation.getUuid()).isShared());
    }

    @Test
    public void aRefusedLoginFailsTheShareWithItsStatus() throws Exception {
        List<Intent> failed = new ArrayList<>();
        // Registered before sharing so the failure broadcast is caught; only FAILED events are
        // kept.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (SharingEvent.FAILED.name().equals(intent.getStringExtra(SharingEvent.EVENTKEY.name()))) {
                    failed.add(intent);
                }
            }
        }, new IntentFilter(Constants.SHARING_BROADCAST), Context.RECEIVER_NOT_EXPORTED);

        share("falsch");

        assertEquals(1, failed.size());
        // The message carries the HTTP status of the refused login.
        assertEquals("Status code: 401", failed.get(0).getStringExtra(SharingEvent.MESSAGE.name()));
        // Nothing was uploaded or linked after the refusal.
        assertTrue(api.chunks.isEmpty());
        assertTrue(api.links.isEmpty());
        assertFalse(new DictationManager(app).getDictation(dictation.getUuid()).isShared());
    }

    /** Shares the dictation through a profile with the given password and waits for the end. */
    private Profile share(String password) throws Exception {
        Profile profile = profile(password);
        new SharingManager(app).shareDictsThroughProfile(Collections.singletonList(dictation), profile);
        TestSupport.awaitSharing(app, 30);
        return profile;
    }

    /** Stores an Advoware profile (WAV, so 30 s make more than one chunk) with the given password. */
    private Profile profile(String password) {
        // Setting names are the enum names, which storeProfile stores under the plugin prefix.
        Map<String, Object> settings = new HashMap<>();
        settings.put(AdvowarePreferences.USER.name(), "anwalt");
        settings.put(AdvowarePreferences.PASSWORD.name(), password);
        settings.put(AdvowarePreferences.DATABASE.name(), "db1");
        settings.put(AdvowarePreferences.KANZLEI.name(), "K1");
        // WAV is uncompressed, which keeps 30 s large enough to split.
        settings.put(PreferenceKeys.AUDIOEXPORTER.name(), AudioExporters.WAV.name());
        return new SharingManager(app).getProfile(
                TestSupport.storeProfile(app, Plugins.ADVOWARE, "Kanzlei", settings));
    }
}
