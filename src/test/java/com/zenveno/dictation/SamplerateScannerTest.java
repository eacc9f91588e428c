/*
 * Drives SamplerateScannerActivity under Robolectric and checks what a finished scan leaves
 * behind: the accepted rates and the chosen rate in shared preferences, the closed progress dialog
 * and the start of the dictation list. The @Before method swaps the AsyncTask executor for the
 * background list, so building the activity only queues the scan. Each test then calls runScan to
 * run that one task on a real thread and drain the main looper, which delivers the scan's results.
 * Permission tests answer requests through answer() and use the empty queue to show that no scan
 * was started.
 */
package com.zenveno.dictation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.zenveno.dictation.preferences.PreferenceKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SamplerateScannerTest {

    /**
     * Application settings live under this prefix in the default shared preferences; every
     * asserted key is this plus a PreferenceKeys constant.
     */
    private static final String APP = "com.zenveno.dictation.application_";
    /**
     * Both permissions the scanner requests, in the order it requests them; tests grant them
     * together or compare them with a request's array.
     */
    private static final String[] AUDIO = {Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS};

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    /** The scan's background work, held until the test runs it on a thread of its own. */
    private final List<Runnable> background = new ArrayList<>();

    @Before
    public void holdBackgroundWork() {
        // Every AsyncTask submission lands in background instead of running, so each test decides
        // when, and on which thread, the scan runs.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    @Test
    public void scanStoresTheAcceptedRatesClosesItsDialogAndReturnsToTheList() throws Exception {
        shadowOf(app).grantPermissions(AUDIO);
        SamplerateScannerActivity scanner = Robolectric.buildActivity(SamplerateScannerActivity.class).setup().get();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog is already showing once setup() returns, before any scan work has
        // run.
        assertTrue(progress.isShowing());

        runScan();

        // The stored list is in string order, so 8000 sorts last; with no input devices set, these
        // five rates are stored and 16000 becomes the chosen rate.
        assertEquals("11025,16000,22050,44100,8000", preferences.getString(APP + PreferenceKeys.SCANNEDSAMPLERATES, ""));
        assertEquals("16000", preferences.getString(APP + PreferenceKeys.SAMPLERATE, ""));
        assertEquals(Build.VERSION.RELEASE, preferences.getString(APP + PreferenceKeys.ANDROID_VERSION, ""));
        assertFalse(progress.isShowing());
        // The fragment tagged srsd is removed along with the dialog, not merely hidden.
        assertFalse(scanner.getFragmentManager().findFragmentByTag("srsd").isAdded());
        assertEquals(DictationsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ratesTheInputDevicesReportComeFirstAndPickThePreferredRate() throws Exception {
        shadowOf(app).grantPermissions(AUDIO);
        AudioDeviceInfo mic = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build();
        // The builder leaves the device's port without rates; a real port lists what the device reports.
        ReflectionHelpers.setField(mic.getPort(), "mSamplingRates", new int[] {44100, 48000, 22050});
        // Only this one microphone is reported, so the stored list holds just its three rates,
        // again in string order; with 16000 absent, 22050 is chosen.
        shadowOf(app.getSystemService(AudioManager.class)).setInputDevices(List.of(mic));
        Robolectric.buildActivity(SamplerateScannerActivity.class).setup();

        runScan();

        assertEquals("22050,44100,48000", preferences.getString(APP + PreferenceKeys.SCANNEDSAMPLERATES, ""));
        assertEquals("22050", preferences.getString(APP + PreferenceKeys.SAMPLERATE, ""));
    }

    @Test
    public void scanWaitsForBothAudioPermissionsAndAsksAgainWhenDenied() throws Exception {
        SamplerateScannerActivity scanner = Robolectric.buildActivity(SamplerateScannerActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(scanner).getLastRequestedPermission();
        assertArrayEquals(AUDIO, request.requestedPermissions);
        // No permission has been granted yet, so nothing was queued: the scan starts only after
        // both permissions are granted.
        assertTrue(background.isEmpty());

        // After a first refusal the platform would still show its dialog again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.MODIFY_AUDIO_SETTINGS, true);
        // MODIFY_AUDIO_SETTINGS is denied while its rationale flag is set, which the scanner
        // answers with a new request instead of closing.
        answer(scanner, request, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        ShadowActivity.PermissionsRequest again = shadowOf(scanner).getLastRequestedPermission();
        // A different request object shows that a second request was made.
        assertNotSame(request, again);
        assertArrayEquals(AUDIO, again.requestedPermissions);
        assertTrue(background.isEmpty());

        shadowOf(app).grantPermissions(AUDIO);
        answer(scanner, again, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        runScan();
        assertEquals("11025,16000,22050,44100,8000", preferences.getString(APP + PreferenceKeys.SCANNEDSAMPLERATES, ""));
    }

    @Test
    public void aRefusalForGoodClosesTheScannerInsteadOfAskingAgain() {
        SamplerateScannerActivity scanner = Robolectric.buildActivity(SamplerateScannerActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(scanner).getLastRequestedPermission();

        // RECORD_AUDIO is denied with no rationale flag set, which the scanner treats as final.
        answer(scanner, request, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);

        // The last request is still the first one, so no second request followed.
        assertSame(request, shadowOf(scanner).getLastRequestedPermission());
        assertTrue(scanner.isFinishing());
        assertTrue(background.isEmpty());
    }

    @Test
    public void leavingDuringTheScanAndComingBackScansOnToTheList() throws Exception {
        shadowOf(app).grantPermissions(AUDIO);
        ActivityController<SamplerateScannerActivity> controller = Robolectric.buildActivity(SamplerateScannerActivity.class).setup();
        // Stopping first lets the scan finish while the screen is in the background.
        controller.pause().stop();
        // The queued scan runs here on the test thread, and idling delivers its posted results to
        // the stopped activity.
        background.remove(0).run();
        ShadowLooper.idleMainLooper();

        // Coming back queues a fresh scan, which runScan requires to be the only queued task; that
        // scan's end is what starts the list.
        controller.restart().resume();
        runScan();

        assertEquals("11025,16000,22050,44100,8000", preferences.getString(APP + PreferenceKeys.SCANNEDSAMPLERATES, ""));
        assertEquals(DictationsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Answers a permission request the way the platform's permission dialog does. */
    private static void answer(Activity activity, ShadowActivity.PermissionsRequest request, int... results) {
        // The intent carries the requested names and one result per name, in the order of the
        // results argument.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Activity routes results under this who-string to its permission callback, the same path
        // the platform's dialog uses.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, answer);
        // Idling runs whatever the callback posted, such as a new request.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the held scan on its own thread (at most 10 s), then what it posted to the main thread. */
    private void runScan() throws InterruptedException {
        // Exactly one scan must be queued; a second would mean the activity started the scan
        // twice.
        assertEquals(1, background.size());
        Thread thread = new Thread(background.remove(0), "scan");
        thread.start();
        // join gives up after 10 s even if the scan hangs, and the next assertion turns that into
        // a failure instead of a stuck test.
        thread.join(10_000);
        assertFalse("the scan did not end within 10 s", thread.isAlive());
        // The scan's completion is posted to the main looper, so preferences, dialog and started
        // activity are only checked after this idle.
        ShadowLooper.idleMainLooper();
    }
}
