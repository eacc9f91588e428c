/*
 * Checks what the application does when it starts. The first start seeds two sharing profiles and
 * every preference default. A later start seeds nothing but cancels pending WorkManager work. An
 * upgrade from an older stored version migrates the export path and drops the sample-rate scan
 * result, and the launcher list runs its storage, cleanup and scanner checks before it shows.
 * Robolectric has already run the application's onCreate before each test, so first-start state
 * can be read directly, and app.onCreate() is called again to act out a later start. All state
 * goes through the default SharedPreferences, with keys built from the APP or PLUGIN prefix, a
 * preference key name and, for profile settings, the profile UUID.
 */
package com.zenveno.dictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Button;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zenveno.dictation.free.DictationsFreeActivity;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.SharingManager;
import com.zenveno.dictation.sharing.export.ExportPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Prefix of application-wide preference keys; the key name follows it directly, as in APP +
     * INITIALS.
     */
    private static final String APP = "com.zenveno.dictation.application_";
    /**
     * Prefix of per-profile settings: the setting name and then the profile UUID are appended, as
     * in PLUGIN + TYPE + uuid.
     */
    private static final String PLUGIN = "com.zenveno.dictation.plugin_";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void firstStartSeedsProfilesAndDefaults() {
        List<String> names = new ArrayList<>();
        // Collects name/type pairs in the order the sharing manager returns them, so the final
        // comparison checks order as well as content.
        for (Profile profile : new SharingManager(app).getConfiguredProfiles()) {
            names.add(profile.getName() + "/" + preferences.getString(PLUGIN + PreferenceKeys.TYPE + profile.getUuid(), ""));
            // The e-mail profile must be the quick-share target; every other seeded profile is an
            // export profile whose path defaults to Music.
            if (profile.getName().equals("Default-Email")) {
                assertEquals(profile.getUuid(), preferences.getString(APP + PreferenceKeys.QUICKSHARINGUUID, ""));
            } else {
                assertEquals("Music", preferences.getString(PLUGIN + ExportPreferences.PATH + profile.getUuid(), ""));
            }
        }
        assertEquals(List.of("Default-Email/EMAIL", "Default-Export/EXPORT"), names);

        for (PreferenceKeys key : PreferenceKeys.values()) {
            String value = key.getDefaultValue();
            // Keys without a default are never checked, and the quick-share UUID default is
            // skipped because it is replaced by the generated e-mail profile UUID checked above.
            if (value == null || key == PreferenceKeys.QUICKSHARINGUUID) {
                continue;
            }
            // getAll() exposes the stored type, so a default written as a Boolean would not equal
            // its string text.
            Object stored = preferences.getAll().get(APP + key);
            // Defaults are strings; those reading true or false are expected to be stored as
            // Boolean, all others as the same String.
            if (value.equals("true") || value.equals("false")) {
                assertEquals(key.name(), Boolean.valueOf(value), stored);
            } else {
                assertEquals(key.name(), value, stored);
            }
        }
        // The fallback true makes a missing flag fail, so the flag must have been written as
        // false.
        assertFalse(preferences.getBoolean("com.zenveno.dictation.FIRSTSTART", true));
        // The stored version after seeding; the upgrade test reads the same value to show the
        // migration does not run twice.
        assertEquals(81, preferences.getInt("VERSION", 0));
    }

    @Test
    public void secondStartSeedsNothingAndCancelsPendingWork() throws Exception {
        // Values changed after the first start; a second start must not overwrite them with
        // defaults.
        preferences.edit().putString(APP + PreferenceKeys.INITIALS, "JD")
                .putBoolean(APP + PreferenceKeys.ORDERNEWFIRST, false).commit();
        WorkManager workManager = WorkManager.getInstance(app);
        // Both requests use the blocking worker, which holds its thread until stopped, so neither
        // finishes on its own before the start.
        OneTimeWorkRequest running = new OneTimeWorkRequest.Builder(BlockingWorker.class).build();
        OneTimeWorkRequest queued = new OneTimeWorkRequest.Builder(BlockingWorker.class).build();
        workManager.enqueue(running);
        workManager.enqueue(queued);
        // Polls every 10 ms for at most 10 s until WorkManager reports a running request, so the
        // start has running work to cancel and not only queued work.
        long end = System.currentTimeMillis() + 10_000;
        while (workManager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.RUNNING)).get().isEmpty()) {
            assertTrue("work did not start", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }

        // Runs the application start a second time, as a later launch of an installed app would.
        app.onCreate();

        assertEquals(2, new SharingManager(app).getConfiguredProfiles().size());
        assertEquals("JD", preferences.getString(APP + PreferenceKeys.INITIALS, ""));
        assertFalse(preferences.getBoolean(APP + PreferenceKeys.ORDERNEWFIRST, true));
        // No request may be left enqueued or running after the start.
        assertTrue(workManager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING)).get().isEmpty());
        List<UUID> cancelled = new ArrayList<>();
        for (WorkInfo info : workManager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.CANCELLED)).get()) {
            cancelled.add(info.getId());
        }
        // Both requests end cancelled, listed in the order they were enqueued.
        assertEquals(List.of(running.getId(), queued.getId()), cancelled);
        // Passes only if WorkManager actually called onStopped on a running worker within 10 s.
        assertTrue(BlockingWorker.stopped.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void updateFromAnOldVersionMigratesExportPathAndForcesRescan() {
        // Relies on the first start's seeded export profile; uuidOf fails the test if it is
        // missing.
        String exportUuid = uuidOf("Default-Export");
        File dir = app.getExternalFilesDir(null);
        // Version 8 makes the start treat the install as an upgrade; the export path is absolute
        // under the external files directory, and a scan result is already stored.
        preferences.edit().putInt("VERSION", 8)
                .putString(PLUGIN + ExportPreferences.PATH + exportUuid, dir.getAbsolutePath() + "/Music")
                .putString(APP + PreferenceKeys.SCANNEDSAMPLERATES, "8000,16000").commit();

        app.onCreate();

        // The migration keeps only the part after the external files directory, so <dir>/Music
        // becomes /Music.
        assertEquals("/Music", preferences.getString(PLUGIN + ExportPreferences.PATH + exportUuid, ""));
        // The scan result is removed so the scanner runs again after the upgrade.
        assertFalse(preferences.contains(APP + PreferenceKeys.SCANNEDSAMPLERATES));
        assertEquals(81, preferences.getInt("VERSION", 0));

        // With the version now current, a later start must leave a fresh scan result alone, so the
        // migration runs only once.
        preferences.edit().putString(APP + PreferenceKeys.SCANNEDSAMPLERATES, "8000,16000").commit();
        app.onCreate();
        assertEquals("8000,16000", preferences.getString(APP + PreferenceKeys.SCANNEDSAMPLERATES, ""));
    }

    @Test
    public void launchShowsTheListAfterItsChecks() throws Exception {
        // Mounted storage means no storage error dialog should appear.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        File export = new File(app.getExternalFilesDir(null), "export");
        assertTrue(export.mkdirs());
        // Files in the export directory aged 4, 1 and 10 days: only old.wav is expected to be
        // deleted at launch, and the .std.old file survives although it is the oldest.
        File old = touch(new File(export, "old.wav"), 4);
        File recent = touch(new File(export, "recent.wav"), 1);
        File kept = touch(new File(export, "AudioData.std.old"), 10);

        // setup() drives the activity through create, start and resume, so every launch check has
        // run when it returns.
        DictationsFreeActivity activity = Robolectric.buildActivity(DictationsFreeActivity.class).setup().get();

        assertEquals("1.13.0", ApplicationInfoHolder.version);
        assertEquals("a1b2c3d4", ApplicationInfoHolder.android_id);
        assertEquals(DictationsActivity.THEME, (int) shadowOf(activity).callGetThemeResId());
        assertFalse(old.exists());
        assertTrue(recent.exists());
        assertTrue(kept.exists());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Fresh preferences hold no scan result, so the list starts the sample-rate scanner and
        // records the current Android release.
        Intent scanner = shadowOf(app).getNextStartedActivity();
        assertEquals(SamplerateScannerActivity.class.getName(), scanner.getComponent().getClassName());
        assertEquals(Build.VERSION.RELEASE, preferences.getString(APP + PreferenceKeys.ANDROID_VERSION, ""));

        Button newDictation = activity.findViewById(R.id.newdictationbutton);
        assertTrue(newDictation.isShown());
        assertEquals(app.getString(R.string.newdictation), newDictation.getText().toString());

        // The settings menu item must target the free package's settings screen, and that screen
        // must resolve through the package manager.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.settingsmenu));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("com.zenveno.dictation.free", settings.getComponent().getPackageName());
        assertEquals("com.zenveno.dictation.free.SettingsActivity", settings.getComponent().getClassName());
        assertNotNull(app.getPackageManager().resolveActivity(settings, 0));
    }

    @Test
    public void launchWithoutStorageShowsTheErrorAndStillTheList() {
        // Unmounted storage must show the storage error dialog, and the list is still built behind
        // it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

        DictationsFreeActivity activity = Robolectric.buildActivity(DictationsFreeActivity.class).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.sdcarderrortitle), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.sdcarderrortext), shadowOf(dialog).getMessage().toString());
        assertTrue(activity.findViewById(R.id.newdictationbutton).isShown());
    }

    @Test
    public void scannerStartsOnlyWithoutAResultForThisAndroidRelease() {
        // A stored result for the same release means the scanner is not needed.
        preferences.edit().putString(APP + PreferenceKeys.SCANNEDSAMPLERATES, "16000")
                .putString(APP + PreferenceKeys.ANDROID_VERSION, Build.VERSION.RELEASE).commit();
        Robolectric.buildActivity(DictationsFreeActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedActivity());

        // A different stored release invalidates the result; the scanner starts and the stored
        // release is brought up to date.
        preferences.edit().putString(APP + PreferenceKeys.ANDROID_VERSION, "4.4").commit();
        Robolectric.buildActivity(DictationsFreeActivity.class).setup();
        assertEquals(SamplerateScannerActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Build.VERSION.RELEASE, preferences.getString(APP + PreferenceKeys.ANDROID_VERSION, ""));

        // No result is stored at all, yet with this build fingerprint the list does not start the
        // scanner.
        preferences.edit().remove(APP + PreferenceKeys.SCANNEDSAMPLERATES).commit();
        ShadowBuild.setFingerprint("generic/sdk_gphone64/emu64:15/AP3A/1:userdebug/dev-keys");
        Robolectric.buildActivity(DictationsFreeActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Finds the UUID of a stored profile by its name and throws AssertionError instead of
     * returning null, so a missing profile fails the test.
     */
    private String uuidOf(String name) {
        for (Profile profile : new SharingManager(app).getConfiguredProfiles()) {
            if (profile.getName().equals(name)) {
                return profile.getUuid();
            }
        }
        throw new AssertionError(name + " not stored");
    }

    /**
     * Creates a new empty file and backdates its modification time; daysOld 4 sets it to now minus
     * 345,600,000 ms. Both steps are asserted, so an existing file or a refused timestamp fails at
     * once.
     */
    private static File touch(File file, int daysOld) throws Exception {
        assertTrue(file.createNewFile());
        assertTrue(file.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysOld)));
        return file;
    }

    /** Runs until WorkManager stops it (at most 10 s). */
    public static class BlockingWorker extends Worker {
        /**
         * Shared by every instance and never reset: the first onStopped counts it down, and after
         * that await returns at once for the rest of the run.
         */
        static final CountDownLatch stopped = new CountDownLatch(1);
        /**
         * Per-instance latch that holds doWork until this worker is stopped.
         */
        private final CountDownLatch stop = new CountDownLatch(1);

        public BlockingWorker(Context context, WorkerParameters params) {
            super(context, params);
        }

        @Override
        public Result doWork() {
            try {
                // Returns after onStopped or after 10 s, whichever comes first; the await result
                // is ignored, so both paths end in success.
                stop.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the thread's owner still sees the interruption.
                Thread.currentThread().interrupt();
            }
            return Result.success();
        }

        @Override
        public void onStopped() {
            // Releases doWork's wait and signals the test that a stop happened.
            stop.countDown();
            stopped.countDown();
        }
    }
}
