/*
 * Robolectric tests of the Dropbox sharing plugin: signing in from the settings screen's
 * authorised check box, signing out, and uploading to a local DropboxApiServer. Profiles are
 * stored through TestSupport, and their plugin preferences are keyed by the plugin prefix, the
 * setting name and the profile uuid, which the tests read back directly. The upload tests share a
 * recorded dictation, then compare the server's logged calls, Authorization headers and stored
 * files with the exported file. ShadowSSLConfig is applied to every test through @Config.
 */
package com.zenveno.dictation.sharing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.http.SSLConfig;
import com.zenveno.dictation.Plugins;
import com.zenveno.dictation.R;
import com.zenveno.dictation.SharingActivity;
import com.zenveno.dictation.TestSupport;
import com.zenveno.dictation.free.SettingsActivity;
import com.zenveno.dictation.model.Dictation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DropboxSharingTest.ShadowSSLConfig.class)
public class DropboxSharingTest {

    /**
     * The SDK's OkHttp3Requestor trusts only the root certificates the SDK carries
     * (com/dropbox/core/trusted-certs.raw), never javax.net.ssl.trustStore. This shadow gives its
     * SSLConfig the test JVM's trust instead, leaving its protocol and cipher limits as they are.
     */
    @Implements(SSLConfig.class)
    public static class ShadowSSLConfig {
        @Implementation
        protected static X509TrustManager createTrustManager() throws Exception {
            // Initialising with a null KeyStore makes the factory use the JVM's default trust
            // store, and its first manager is the X509 one for the default algorithm.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            return (X509TrustManager) factory.getTrustManagers()[0];
        }
    }

    /**
     * Every plugin preference key is this prefix, then the setting name, then the profile uuid.
     */
    private static final String PLUGIN = "com.zenveno.dictation.plugin_";
    /**
     * The same token appears in the fake redirect, the stored preference and the expected
     * Authorization header.
     */
    private static final String TOKEN = "sl.test-token";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void tickingAuthorisedSignsInAndStoresWhatTheSignInHandsOver() {
        String uuid = TestSupport.storeProfile(app, Plugins.DROPBOX, "Box", Collections.<String, Object>emptyMap());
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        CheckBoxPreference authorised = authorisedBox(settings, uuid);
        // A profile stored with no keys starts unticked.
        assertFalse(authorised.isChecked());

        // The click does not tick the box; it opens a confirmation dialog, and the box stays
        // unticked until a sign-in has been stored.
        authorised.performClick(settings.get().sharingScreen);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dropboxauthtitle), shadowOf(dialog).getTitle());
        assertFalse(authorised.isChecked());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so that the start of AuthActivity is recorded before it
        // is read.
        ShadowLooper.idleMainLooper();
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());

        // The sign-in ends as the web sign-in does: Dropbox sends the browser back to
        // db-<app key>://1/connect with the token, the uid and the state AuthActivity sent out.
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, signIn).setup();
        // AuthActivity starts the web sign-in, and its data URI carries the k and state parameters
        // that the redirect below echoes.
        ShadowLooper.idleMainLooper();
        Uri web = shadowOf(app).getNextStartedActivity().getData();
        // The token travels in oauth_token_secret, with oauth_token set to oauth2: and uid 4711,
        // and the state is copied from the outgoing request.
        auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-" + web.getQueryParameter("k")
                + "://1/connect?oauth_token=oauth2:&oauth_token_secret=" + TOKEN + "&uid=4711&state="
                + web.getQueryParameter("state"))));
        // Finishing shows that AuthActivity took the redirect as a completed sign-in.
        assertTrue(auth.get().isFinishing());

        // The screen reads the sign-in result only when it comes back to the front, so the
        // controller takes it through stop and restart first.
        settings.pause().stop().restart().start().resume();
        assertTrue(authorisedBox(settings, uuid).isChecked());
        // The token is stored under OAUTH2TOKEN and the uid under TOKENKEY.
        assertEquals(TOKEN, preferences.getString(PLUGIN + "OAUTH2TOKEN" + uuid, null));
        assertEquals("4711", preferences.getString(PLUGIN + "TOKENKEY" + uuid, null));
    }

    @Test
    public void untickingRemovesTheAuthorisationAndTheProfileCannotShareAnyMore() throws Exception {
        String uuid = TestSupport.storeProfile(app, Plugins.DROPBOX, "Box", authorised());
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        CheckBoxPreference authorised = authorisedBox(settings, uuid);
        assertTrue(authorised.isChecked());

        // Unlike ticking, unticking needs no dialog and clears both keys at once.
        authorised.performClick(settings.get().sharingScreen);
        assertFalse(authorised.isChecked());
        assertFalse(preferences.contains(PLUGIN + "OAUTH2TOKEN" + uuid));
        assertFalse(preferences.contains(PLUGIN + "TOKENKEY" + uuid));

        Dictation dictation = TestSupport.recordedDictation(app, 1);
        SharingManager manager = new SharingManager(app);
        manager.shareDictsThroughProfile(Arrays.asList(dictation), manager.getProfile(uuid));
        String incomplete = app.getString(R.string.profileincomplete);
        // A share through the incomplete profile shows the message twice, joined by ": ", and
        // starts no activity.
        assertEquals(incomplete + ": " + incomplete, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aShareUploadsTheFileInSessionChunksToThePathAndShowsItsProgress() throws Exception {
        Map<String, Object> settings = authorised();
        settings.put("PATH", "Dictations");
        settings.put("EXPORTFILENAME", "6");
        settings.put("AUDIOEXPORTER", "WAV");
        String uuid = TestSupport.storeProfile(app, Plugins.DROPBOX, "Box", settings);
        Dictation dictation = TestSupport.recordedDictation(app, 200);
        SharingManager manager = new SharingManager(app);
        Profile profile = manager.getProfile(uuid);
        SharingActivity screen;

        try (DropboxApiServer server = new DropboxApiServer()) {
            // The latch holds back the background share until the progress screen is built, so
            // that screen sees the upload from its start.
            CountDownLatch hold = TestSupport.holdWork(app);
            manager.shareDictsThroughProfile(Arrays.asList(dictation), profile);
            screen = Robolectric.buildActivity(SharingActivity.class,
                    shadowOf(app).getNextStartedActivity()).setup().get();
            hold.countDown();
            TestSupport.awaitSharing(app, 60);

            byte[] exported = Files.readAllBytes(dictation.getDictationFile(profile).toPath());
            // Export name setting 6 names the file from the uuid with dashes turned to
            // underscores, and the PATH setting becomes the leading folder.
            assertArrayEquals(exported, server.files.get("/Dictations/" + dictation.getUuid().replace('-', '_') + ".wav"));
            // 2 << 20 is a 2 MiB chunk; the 200 dictation gives a file of more than 4 MiB but no
            // more than 6 MiB, so it takes a start, an append at 2 MiB and a finish with the
            // remainder, each logged as offset+length.
            int chunk = 2 << 20;
            assertEquals(Arrays.asList("start 0+" + chunk,
                    "append_v2 " + chunk + "+" + chunk,
                    "finish " + 2 * chunk + "+" + (exported.length - 2 * chunk)), server.calls);
            assertEquals("Bearer " + TOKEN, server.authorizations.get(0));
        }
        assertEquals("Box: " + dictation.getDescription(),
                ((TextView) screen.findViewById(R.id.sharingDescription)).getText().toString());
        // The progress bar must end full.
        assertEquals(100, ((ProgressBar) screen.findViewById(R.id.dataTransferProgressBar)).getProgress());
        assertEquals(app.getString(R.string.sharingSuccessfull),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void eachProfileUploadsWithItsOwnTokenAndARevokedTokenFailsTheShare() throws Exception {
        Map<String, Object> other = authorised();
        other.put("OAUTH2TOKEN", "sl.other-token");
        other.put("PATH", "Other");
        String first = TestSupport.storeProfile(app, Plugins.DROPBOX, "Box", authorised());
        String second = TestSupport.storeProfile(app, Plugins.DROPBOX, "Other box", other);
        Dictation dictation = TestSupport.recordedDictation(app, 1);

        try (DropboxApiServer server = new DropboxApiServer()) {
            TestSupport.share(app, first, dictation);
            TestSupport.share(app, second, dictation);
            // A small file fits in the start call, so the finish call carries 0 bytes.
            long size = dictation.getDictationFile(new SharingManager(app).getProfile(first)).length();
            // Two requests per share, each carrying its own profile's token, in share order.
            assertEquals(Arrays.asList("Bearer " + TOKEN, "Bearer " + TOKEN, "Bearer sl.other-token", "Bearer sl.other-token"),
                    server.authorizations);
            assertEquals(Arrays.asList("start 0+" + size, "finish " + size + "+0", "start 0+" + size, "finish " + size + "+0"),
                    server.calls);

            // From here on the server refuses requests that bear this token.
            server.revoked.add("sl.other-token");
            AlertDialog failed = TestSupport.failedDialog(app, second, dictation);
            assertTrue(shadowOf(failed).getMessage().toString().startsWith("Problem during upload."));
            // The refused share stored nothing, leaving only the two files from the earlier
            // shares.
            assertEquals(2, server.files.size());
        }
    }

    private static CheckBoxPreference authorisedBox(ActivityController<SettingsActivity> settings, String uuid) {
        // The check box key is the prefix plus AUTHORIZEKEY plus the profile uuid.
        return (CheckBoxPreference) settings.get().sharingScreen.findPreference(PLUGIN + "AUTHORIZEKEY" + uuid);
    }

    /** The keys the settings screen stores once the sign-in has handed over uid and token. */
    private static Map<String, Object> authorised() {
        // Mutable, so that tests can add PATH and the other settings before storing.
        Map<String, Object> keys = new HashMap<>();
        keys.put("TOKENKEY", "4711");
        keys.put("OAUTH2TOKEN", TOKEN);
        return keys;
    }
}
