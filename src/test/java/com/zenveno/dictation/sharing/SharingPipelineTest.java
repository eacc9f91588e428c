/*
 * Drives the whole sharing pipeline under Robolectric, with the default file-export profile
 * writing into a fake MediaStore provider. Each test records a dictation and starts a share
 * through SharingManager. It then checks the media entries, the dictation's shared date and lock,
 * the notifications, the wake lock, the registered receivers and the sharing screen's dialogs.
 * TestSupport.holdWork returns a latch that keeps queued work from running until it is counted
 * down, which lets a test look at the in-progress state or open the screen first; awaitSharing
 * waits for the queue to finish. The provider's inserts latch and its refuse flag control the
 * transfer step.
 */
package com.zenveno.dictation.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.zenveno.dictation.Constants;
import com.zenveno.dictation.DictationsActivity;
import com.zenveno.dictation.Plugins;
import com.zenveno.dictation.R;
import com.zenveno.dictation.SharingActivity;
import com.zenveno.dictation.TestSupport;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.model.DictationManager;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.receivers.SharingBroadcastReceiver;
import com.zenveno.dictation.sharing.webdav.WebdavPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The sharing pipeline as a user starts it: SharingManager, the network check, the watchdog, the
 * work queue, the worker and its broadcasts to the sharing screen, with "File Export" as target.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingPipelineTest {

    /**
     * Preference key prefixes: APP for app-wide settings, PLUGIN for per-profile settings, which
     * also end with the profile's UUID.
     */
    private static final String APP = "com.zenveno.dictation.application_";
    private static final String PLUGIN = "com.zenveno.dictation.plugin_";

    private Application app;
    private SharedPreferences preferences;
    /**
     * Fake media provider registered afresh for each test. It records inserted entries, can block
     * an insert on its inserts latch, and can refuse inserts.
     */
    private MediaStoreProvider media;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        media = MediaStoreProvider.register();
        // A process-wide count; earlier tests in this JVM may have left shares in it.
        SharingServiceCounter.counter = 0;
    }

    @Test
    public void fileExportPutsTheWaveInMusicUnderItsExportNameAndMarksTheDictationShared() throws Exception {
        Dictation dictation = recorded("Ward round");
        // The UUID keys the per-profile setting. The profile is fetched again after the commit,
        // and that second object is the one shared.
        String exportUuid = profile("Default-Export").getUuid();
        preferences.edit().putString(PLUGIN + PreferenceKeys.EXPORTFILENAME + exportUuid, "5").commit();
        Profile export = profile("Default-Export");

        share(export, dictation);
        TestSupport.awaitSharing(app, 20);

        // Exactly one entry is expected, in the Music directory, under the name the assertion
        // gives for this setting.
        assertEquals(1, media.entries.size());
        MediaStoreProvider.Entry entry = media.entries.get(0);
        assertEquals("Ward_round.wav", entry.name());
        assertEquals(Environment.DIRECTORY_MUSIC, entry.relativePath());
        // The stored bytes must parse as a wave with the dictation's rate and sample count, and
        // their samples must score under 400 on AudioFiles.toneError.
        AudioFiles.Wave wave = AudioFiles.read(entry.bytes());
        assertEquals(dictation.getSamplingrate(), wave.rate);
        assertEquals(dictation.getCurrentLength(), wave.factSamples);
        assertTrue(AudioFiles.toneError(wave.samples, wave.factSamples, wave.rate) < 400);
        Dictation shared = new DictationManager(app).getDictation(dictation.getUuid());
        assertNotNull(shared.getLastSharedDate(export));
        // A finished share also locks the dictation.
        assertTrue(shared.isLocked());
    }

    @Test
    public void aShareShowsItsNotificationAndHoldsItsWakeLockAndReceiverOnlyWhileItRuns() throws Exception {
        Dictation dictation = recorded("Ward round");
        // While the latch holds the work back, the in-progress notification, the held wake lock
        // and the share's receiver can be observed.
        CountDownLatch queue = TestSupport.holdWork(app);
        share(profile("Default-Export"), dictation);
        assertEquals(List.of("Sharing dictation"), notificationTitles());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The single receiver is the running share's watchdog; no sharing screen is open in this
        // test.
        assertEquals(1, sharingReceivers());

        queue.countDown();
        TestSupport.awaitSharing(app, 20);
        // Once the share ends, the notification title changes to finished, the wake lock is
        // released and the watchdog's receiver is unregistered.
        assertEquals(List.of("Sharing finished"), notificationTitles());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, sharingReceivers());
    }

    @Test
    public void aProfileIdLeftWithoutItsTypeIsSkippedInTheProfileList() {
        // Stores only a profile's UUID key, without its type; listing profiles must still work,
        // which finding the default export profile shows.
        preferences.edit().putString(PLUGIN + PreferenceKeys.UUID + "half-deleted", "half-deleted").commit();
        assertEquals("Default-Export", profile("Default-Export").getName());
    }

    @Test
    public void aCancelBeforeTheFirstExportLeavesTheDictationUnshared() throws Exception {
        Dictation dictation = recorded("Ward round");
        Profile export = profile("Default-Export");
        // The worker comes straight from the provider. It is cancelled before start, so start must
        // return without exporting anything.
        SharingWorker worker = export.getProvider().getSharingWorker(export, List.of(dictation));
        worker.cancel();
        worker.start();
        assertTrue(worker.isCancelled());
        assertTrue(media.entries.isEmpty());
        assertNull(new DictationManager(app).getDictation(dictation.getUuid()).getLastSharedDate(export));
    }

    @Test
    public void sharingScreenFollowsExportTransferAndWaitingSharesThenShowsTheFinishedDialog() throws Exception {
        Dictation first = recorded("Ward round");
        Dictation second = recorded("Clinic letter");
        CountDownLatch queue = TestSupport.holdWork(app);
        // Blocks the provider's insert until counted down, while insertArrived signals that the
        // insert was reached, so the screen can be checked mid-transfer.
        media.inserts = new CountDownLatch(1);
        share(profile("Default-Export"), first, second);
        // The screen is opened after share, because openSharingScreen takes the intent that the
        // share started.
        SharingActivity screen = openSharingScreen();

        queue.countDown();
        assertTrue(media.insertArrived.await(20, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
        // With the first export stuck in its insert, conversion reads 100 %, transfer 0 % and
        // waiting 2; after both shares the screen is expected to show 100 % and 1.
        assertEquals("100 %", text(screen, R.id.audioConversionProgressText));
        assertEquals("0 %", text(screen, R.id.dataTransferProgressText));
        assertEquals("2", text(screen, R.id.sharingserviceswaiting));

        media.inserts.countDown();
        TestSupport.awaitSharing(app, 20);
        assertEquals("Default-Export: Clinic letter", text(screen, R.id.sharingDescription));
        assertEquals("100 %", text(screen, R.id.dataTransferProgressText));
        assertEquals("1", text(screen, R.id.sharingserviceswaiting));
        // Each finished share shows its own dialog; the latest belongs to the second dictation.
        AlertDialog finished = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.sharingSuccessfull), title(finished));
        assertEquals("Default-Export: Clinic letter", message(finished));
        assertEquals(2, media.entries.size());

        // The positive button goes to DictationsActivity; afterwards only the screen's own
        // receiver is left, since both watchdogs are gone.
        press(finished, AlertDialog.BUTTON_POSITIVE);
        assertEquals(DictationsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("the screen's own", 1, sharingReceivers());
        // The first share's dialog is still up under it and closes with its own button.
        AlertDialog under = (AlertDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        assertEquals("Default-Export: Ward round", message(under));
        assertTrue(under.isShowing());
        press(under, AlertDialog.BUTTON_POSITIVE);
        assertFalse(under.isShowing());
    }

    @Test
    public void failedShareShowsItsErrorAndOffersAMailToSupport() throws Exception {
        Dictation dictation = recorded("Ward round");
        media.inserts = new CountDownLatch(1);
        // With refuse set, the insert fails, and that failure's message is what the dialog and the
        // mail must carry.
        media.refuse = true;
        share(profile("Default-Export"), dictation);
        openSharingScreen();

        media.inserts.countDown();
        TestSupport.awaitSharing(app, 20);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.sharingfailed), title(failed));
        assertEquals("Failed to create new MediaStore record.", message(failed));
        assertNull(new DictationManager(app).getDictation(dictation.getUuid()).getLastSharedDate(profile("Default-Export")));

        // The positive button on the failed dialog first starts DictationsActivity, then a chooser
        // wrapping a send intent to the support address. The body holds the message and stack
        // lines from ExportWorker.
        press(failed, AlertDialog.BUTTON_POSITIVE);
        assertEquals(DictationsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Arrays.asList(Constants.SUPPORTMAIL), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("Failed to create new MediaStore record.\n"));
        assertTrue(body, body.contains("at com.zenveno.dictation.sharing.export.ExportWorker"));
    }

    @Test
    public void deleteAfterSharingWarnsOnceWhereTheTargetCannotDelete() throws Exception {
        // Deleting after sharing is on; the email target cannot delete, so quick-sharing to it
        // shows a warning.
        preferences.edit().putBoolean(APP + PreferenceKeys.DELETEAFTERSHARING, true).commit();
        Dictation dictation = recorded("Ward round");
        Profile email = profile("Default-Email");

        CountDownLatch queue = TestSupport.holdWork(app);
        quickShare(dictation, email);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Warning", title(warning));
        assertEquals(app.getString(R.string.deleteaftersharingnotpossible), message(warning));
        // Neutral dismisses the warning; after the share the dictation still exists, because the
        // email target cannot delete it.
        press(warning, AlertDialog.BUTTON_NEUTRAL);
        queue.countDown();
        TestSupport.awaitSharing(app, 20);
        assertNotNull(new DictationManager(app).getDictation(dictation.getUuid()));

        // A second quick share of the same dictation must not show another Warning dialog.
        SharingActivity again = quickShare(dictation, email);
        TestSupport.awaitSharing(app, 20);
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertTrue(shown == warning || !"Warning".equals(title((AlertDialog) shown)));
        }
        // The cancel button still asks the cancel question on the second screen.
        again.findViewById(R.id.cancelSharingButton).performClick();
        assertEquals(app.getString(R.string.cancelUpload), title(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void deleteAfterSharingOpensTheScreenForAProfileThatIsGone() {
        preferences.edit().putBoolean(APP + PreferenceKeys.DELETEAFTERSHARING, true).commit();
        Intent intent = new Intent(app, SharingActivity.class).putExtra(PLUGIN + PreferenceKeys.UUID, "deleted-profile");

        // The intent names a profile UUID that is not configured; the screen must finish without
        // showing any dialog.
        SharingActivity screen = Robolectric.buildActivity(SharingActivity.class, intent).setup().get();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aPresenterResultReachingARecreatedScreenSharesThroughItsProfile() throws Exception {
        Dictation dictation = recorded("Ward round");
        Intent intent = new Intent(app, SharingActivity.class)
                .putExtra("com.zenveno.dictation.record_" + PreferenceKeys.UUID, dictation.getUuid())
                .putExtra(PLUGIN + PreferenceKeys.UUID, profile("Default-Export").getUuid());
        // A recreated screen gets the result after onStart, before onResume.
        SharingActivity screen = Robolectric.buildActivity(SharingActivity.class, intent).create().start().get();
        // The result carries presenterIntentHandled set to true and an empty value array. The
        // screen must then share the dictation named in its intent through the intent's profile.
        shadowOf(screen).callOnActivityResult(1, 4096, new Intent().putExtra(Constants.presenterIntentHandled, true)
                .putExtra(Constants.presenterIntentValues, new String[0]));

        TestSupport.awaitSharing(app, 20);
        assertEquals(1, media.entries.size());
        assertNotNull(new DictationManager(app).getDictation(dictation.getUuid()).getLastSharedDate(profile("Default-Export")));
    }

    @Test
    public void deleteAfterSharingRemovesTheDictationOnceTheTargetHasIt() throws Exception {
        preferences.edit().putBoolean(APP + PreferenceKeys.DELETEAFTERSHARING, true).commit();
        Dictation dictation = recorded("Ward round");
        Profile export = profile("Default-Export");

        share(export, dictation);
        TestSupport.awaitSharing(app, 20);

        assertEquals(1, media.entries.size());
        // With deletion on, the dictation record, its first audio file and its exported file must
        // all be gone once the target has the file.
        assertNull(new DictationManager(app).getDictation(dictation.getUuid()));
        assertFalse(dictation.getAudioFileForIndex(0).exists());
        assertFalse(dictation.getDictationFile(export).exists());
    }

    @Test
    public void fifthFinishedShareAfterThreeDaysAsksForARating() throws Exception {
        // Four earlier uploads and a rating timestamp four days back; this share makes the fifth,
        // more than three days later.
        preferences.edit().putInt(APP + PreferenceKeys.SUCCESSFULLUPLOADS, 4)
                .putLong(APP + PreferenceKeys.SHOWRATINGDIALOGTIMESTAMP, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4))
                .commit();
        Dictation dictation = recorded("Ward round");
        media.inserts = new CountDownLatch(1);
        share(profile("Default-Export"), dictation);
        openSharingScreen();

        media.inserts.countDown();
        TestSupport.awaitSharing(app, 20);
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.ratingtitle), title(rating));
        assertEquals(app.getString(R.string.ratingmessage), message(rating));

        // The positive button opens the store page for this package and stores the setting that
        // stops the rating question from showing again.
        press(rating, AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), store.getData());
        assertTrue(preferences.getBoolean(APP + PreferenceKeys.DONOTSHOWRATINGAGAIN, false));
    }

    @Test
    public void cancelButtonStopsTheRunningShareInItsExportOrTransferAndShowsCancelled() throws Exception {
        CountDownLatch[] encoder = addHeldAacEncoder();
        String exportUuid = profile("Default-Export").getUuid();
        // Export as MP4 so the held AAC encoder stops the export partway through, and the cancel
        // lands during the export.
        preferences.edit().putString(PLUGIN + PreferenceKeys.AUDIOEXPORTER + exportUuid, "MP4").commit();
        Profile export = profile("Default-Export");
        Dictation dictation = recorded("Ward round");
        share(export, dictation);
        // The screen opens only once the export is inside the encoder.
        assertTrue(encoder[0].await(20, TimeUnit.SECONDS));
        SharingActivity screen = openSharingScreen();

        screen.findViewById(R.id.cancelSharingButton).performClick();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.cancelUpload), title(question));
        // The answer runs off the main thread, so awaitDialog polls until the cancelled dialog
        // appears; the work is then in WorkManager's CANCELLED state.
        press(question, AlertDialog.BUTTON_POSITIVE);
        AlertDialog cancelled = awaitDialog(app.getString(R.string.sharingcancelled));
        assertEquals(app.getString(R.string.sharingcancelled), message(cancelled));
        assertEquals(1, WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.CANCELLED)).get().size());

        // Releasing the encoder lets the cancelled worker run out; nothing reaches the provider,
        // the exported file is removed and no shared date is set.
        encoder[1].countDown();
        TestSupport.holdWork(app).countDown();
        TestSupport.awaitSharing(app, 20);
        assertTrue(media.entries.isEmpty());
        assertFalse(dictation.getDictationFile(export).exists());
        assertNull(new DictationManager(app).getDictation(dictation.getUuid()).getLastSharedDate(export));

        // Cancelled during the transfer: the copy runs out, the share stays cancelled.
        media.inserts = new CountDownLatch(1);
        // Drops the intents already started, so openSharingScreen takes the one from the second
        // share.
        shadowOf(app).clearNextStartedActivities();
        share(export, dictation);
        assertTrue(media.insertArrived.await(20, TimeUnit.SECONDS));
        openSharingScreen().findViewById(R.id.cancelSharingButton).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        awaitDialog(app.getString(R.string.sharingcancelled));
        media.inserts.countDown();
        TestSupport.holdWork(app).countDown();
        TestSupport.awaitSharing(app, 20);
        assertEquals(app.getString(R.string.sharingcancelled), title(ShadowAlertDialog.getLatestAlertDialog()));
        assertNull(new DictationManager(app).getDictation(dictation.getUuid()).getLastSharedDate(export));
        // After both cancellations, the counter is back at zero, only the two opened screens'
        // receivers remain, the wake lock is released, and no notification says finished.
        assertEquals(0, SharingServiceCounter.counter);
        assertEquals("the two screens' own", 2, sharingReceivers());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            assertNotEquals("Sharing finished", notification.extras.getString(Notification.EXTRA_TITLE));
        }
    }

    @Test
    public void networkTargetsWaitForWifiWhenTheWifiOnlySettingIsOn() throws Exception {
        // A network target under the name Office. Wi-Fi is disconnected and mobile is connected,
        // so with the Wi-Fi-only setting on, sharing to it shows the toast and starts no screen.
        TestSupport.storeProfile(app, Plugins.WEBDAV, "Office", Map.of(WebdavPreferences.HOST.toString(), "dav.invalid"));
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        preferences.edit().putBoolean(APP + PreferenceKeys.SHARINGWLANONLY, true).commit();
        Dictation dictation = recorded("Ward round");

        share(profile("Office"), dictation);
        assertEquals("No network connection: Sharing destination requires network connection.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // File export needs no network, so it still shares under the same setting.
        share(profile("Default-Export"), dictation);
        TestSupport.awaitSharing(app, 20);
        assertEquals(1, media.entries.size());

        // With Wi-Fi only off, the mobile connection is enough: the screen starts, and the test
        // waits for that share to end before finishing.
        preferences.edit().putBoolean(APP + PreferenceKeys.SHARINGWLANONLY, false).commit();
        shadowOf(app).clearNextStartedActivities();
        share(profile("Office"), dictation);
        assertEquals(SharingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        TestSupport.awaitSharing(app, 20);
    }

    private Dictation recorded(String description) throws IOException {
        Dictation dictation = TestSupport.recordedDictation(app, 1);
        dictation.setDescription(description);
        return dictation;
    }

    private Profile profile(String name) {
        // Returns the first configured profile with that name; fails the test if there is none.
        for (Profile profile : new SharingManager(app).getConfiguredProfiles()) {
            if (name.equals(profile.getName())) {
                return profile;
            }
        }
        throw new AssertionError("no profile " + name);
    }

    private void share(Profile profile, Dictation... dictations) {
        // The same entry point the app uses; as these tests show, it also starts the sharing
        // screen's intent.
        new SharingManager(app).shareDictsThroughProfile(Arrays.asList(dictations), profile);
    }

    /** Opens the sharing screen the share started, as the system does with the started intent. */
    private SharingActivity openSharingScreen() {
        // getNextStartedActivity removes the intent it returns, so each call takes the next
        // started one.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SharingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SharingActivity.class, intent).setup().get();
    }

    /** What the recorder's quick-share button does: open the sharing screen for the profile, then share. */
    private SharingActivity quickShare(Dictation dictation, Profile profile) {
        // The intent is built first, but the screen is created only after share, so the share is
        // already queued when the screen starts.
        Intent intent = new Intent(app, SharingActivity.class)
                .putExtra("com.zenveno.dictation.record_" + PreferenceKeys.UUID, dictation.getUuid())
                .putExtra(PLUGIN + PreferenceKeys.UUID, profile.getUuid());
        share(profile, dictation);
        return Robolectric.buildActivity(SharingActivity.class, intent).setup().get();
    }

    /**
     * An AAC encoder that stops inside its first block until released: [0] is counted down when
     * the export reaches it, [1] lets it go on.
     */
    private static CountDownLatch[] addHeldAacEncoder() {
        // TestSupport's encoder is added first, then one for audio/mp4a-latm with 2048-byte input
        // and 512-byte output buffers, whose callback blocks.
        TestSupport.addAacEncoder();
        CountDownLatch reached = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(2048, 512, (in, out) -> {
            reached.countDown();
            try {
                // Gives up waiting after 20 s, so an encoder that is never released still lets the
                // export go on.
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Marks all input as consumed and emits one byte, so every call moves the export
            // forward.
            in.position(in.limit());
            out.put(new byte[] {0});
        }));
        return new CountDownLatch[] {reached, release};
    }

    /** The cancel question answers off the main thread; waits (at most 10 s) for the dialog it leads to. */
    private static AlertDialog awaitDialog(String title) throws InterruptedException {
        // 500 rounds of 20 ms make the 10 s limit; each round runs main-looper tasks so that a
        // dialog posted from another thread gets shown.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (title.equals(title(dialog))) {
                return dialog;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no dialog \"" + title + "\"");
    }

    /** The registered sharing receivers: each open sharing screen's and each running share's watchdog's. */
    private long sharingReceivers() {
        // Counts the registrations whose receiver is a SharingBroadcastReceiver.
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver instanceof SharingBroadcastReceiver).count();
    }

    private List<String> notificationTitles() {
        List<String> titles = new ArrayList<>();
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            titles.add(notification.extras.getString(Notification.EXTRA_TITLE));
        }
        return titles;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String title(AlertDialog dialog) {
        // String.valueOf turns a missing title into "null" instead of throwing, so comparisons
        // with equals stay valid.
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    private static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    private static String text(SharingActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
