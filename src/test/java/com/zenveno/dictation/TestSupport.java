/*
 * Builds the fixtures the sharing tests start from and the waits they end on: recordedDictation
 * writes a tone file and the length fields a share reads, storeProfile writes a profile under the
 * preference keys the settings screen uses, and awaitSharing polls the WorkManager queue while
 * draining the main looper. holdWork parks a worker at the head of that queue, which failedDialog
 * uses to open the sharing screen before its share runs; addAacEncoder registers an encoder that
 * emits tiny frames, and tap drives preference lists by title.
 */
package com.zenveno.dictation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zenveno.dictation.fragment.DictationListFragment;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.sharing.ProviderMap;
import com.zenveno.dictation.sharing.SharingManager;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: a recorded dictation, a stored profile, and waiting for a share. */
public final class TestSupport {

    private TestSupport() {
    }

    /** A screen to start a share from: the app shares from its activities, never from itself. */
    public static Activity screen() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * A dictation as the recorder leaves it: big-endian 16-bit mono PCM of a 440 Hz tone in its
     * first audio file, with its length and file count stored.
     */
    public static Dictation recordedDictation(Context context, int seconds) throws IOException {
        Dictation dictation = DictationListFragment.dictationFactory.create(context);
        int rate = dictation.getSamplingrate();
        // Length in frames, one 16-bit sample each: with a rate of 16000 Hz, 2 s give 32000 frames
        // and a 64000-byte buffer.
        int frames = rate * seconds;
        ByteBuffer pcm = ByteBuffer.allocate(frames * 2);
        for (int i = 0; i < frames; i++) {
            // ByteBuffer writes big-endian by default; the amplitude 8000 stays well inside the
            // short range.
            pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        try (FileOutputStream out = new FileOutputStream(dictation.getAudioFileForIndex(0))) {
            out.write(pcm.array());
        }
        dictation.setSamplingrate(rate);
        dictation.setFilecount(1);
        // The length is stored in frames, not bytes.
        dictation.setCurrentLength(frames);
        return dictation;
    }

    /**
     * Stores a profile as the settings screen does (uuid, type, name), then each setting under
     * its plugin key: String, Boolean and Integer values as the preference screens persist them.
     */
    public static String storeProfile(Context context, Plugins plugin, String name, Map<String, ?> settings) {
        String uuid = UUID.randomUUID().toString();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("com.zenveno.dictation.plugin_" + PreferenceKeys.UUID + uuid, uuid)
                .putString("com.zenveno.dictation.plugin_" + PreferenceKeys.TYPE + uuid,
                        ProviderMap.getProvider(plugin).getProviderKey())
                .putString("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME + uuid, name);
        for (Map.Entry<String, ?> setting : settings.entrySet()) {
            // Every key is the plugin prefix, the setting's name and the profile uuid run
            // together, so settings of different profiles never collide.
            String key = "com.zenveno.dictation.plugin_" + setting.getKey() + uuid;
            // Only Booleans stay typed; every other value, an Integer included, is stored as its
            // string, so 5 becomes "5".
            if (setting.getValue() instanceof Boolean) {
                editor.putBoolean(key, (Boolean) setting.getValue());
            } else {
                editor.putString(key, String.valueOf(setting.getValue()));
            }
        }
        // commit writes synchronously, so getProfile right after this call sees the new profile.
        editor.commit();
        return uuid;
    }

    /**
     * Waits until no share is queued or running (at most the given seconds), delivering what the
     * workers post to the main thread on the way, then once more after they end.
     */
    public static void awaitSharing(Context context, int seconds) throws Exception {
        // Deadline in milliseconds; the long literal keeps seconds * 1000 from overflowing int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        WorkQuery pending = WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING);
        // get() blocks until WorkManager answers the query; the loop ends once no work is ENQUEUED
        // or RUNNING.
        while (!WorkManager.getInstance(context).getWorkInfos(pending).get().isEmpty()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("sharing did not end within " + seconds + " s");
            }
            // Runs the tasks and callbacks workers posted to the main thread, so work waiting on
            // them can finish.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Runs what the last work posted as it finished, which the loop no longer sees.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Holds the work queue (it runs one work at a time) until the returned latch is counted down,
     * so that the sharing screen a share starts can be opened before that share runs and sends
     * its broadcasts.
     */
    public static CountDownLatch holdWork(Context context) {
        CountDownLatch gate = new CountDownLatch(1);
        // Static because WorkManager builds the worker itself; set before enqueueing so the worker
        // finds it when it runs.
        HoldWorker.gate = gate;
        WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(HoldWorker.class).build());
        return gate;
    }

    /** The work holdWork queues: it waits for its latch (at most 20 s). */
    public static final class HoldWorker extends Worker {
        static volatile CountDownLatch gate;

        public HoldWorker(Context context, WorkerParameters parameters) {
            super(context, parameters);
        }

        @Override
        public Result doWork() {
            try {
                // The timeout bounds how long a test that never counts down blocks the queue; the
                // work succeeds either way.
                gate.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still reports success.
                Thread.currentThread().interrupt();
            }
            return Result.success();
        }
    }

    /**
     * Gives the device the AAC encoder a phone has, for the M4A export (once per test): each
     * block of samples becomes one small frame that names the block's size.
     */
    public static void addAacEncoder() {
        MediaFormat format = new MediaFormat();
        // The MIME type the M4A export asks the codec list for.
        format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        // Lists an encoder for that type so a lookup finds it; no profile levels are declared.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(true).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build())
                .build());
        // Buffers of 2048 bytes in and 512 out; the lambda handles one input block per call.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(2048, 512, (in, out) -> {
            int size = in.remaining();
            // Marks the whole block consumed.
            in.position(in.limit());
            // Five bytes: the block size's high byte, then its low byte, then 1, 2, 3; a 1024-byte
            // block gives 4, 0, 1, 2, 3.
            out.put(new byte[] {(byte) (size >> 8), (byte) size, 1, 2, 3});
        }));
    }

    /** Shares the dictation through the stored profile and waits for the share to end. */
    public static void share(Context context, String profile, Dictation dictation) throws Exception {
        SharingManager manager = new SharingManager(context);
        manager.shareDictsThroughProfile(Collections.singletonList(dictation), manager.getProfile(profile));
        // Waits up to 30 s for the queue to empty.
        awaitSharing(context, 30);
    }

    /** Shares with the sharing screen open, as the share opens it, and returns the failed dialog it shows. */
    public static AlertDialog failedDialog(Context context, String profile, Dictation dictation) throws Exception {
        // Held first, so the share's own work queues behind HoldWorker and cannot fail before the
        // screen is open.
        CountDownLatch hold = holdWork(context);
        SharingManager manager = new SharingManager(context);
        manager.shareDictsThroughProfile(Collections.singletonList(dictation), manager.getProfile(profile));
        // The share started the sharing screen; this call also removes that intent from the
        // started list.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SharingActivity.class.getName(), started.getComponent().getClassName());
        // Builds the screen from that intent so it gets the share's extras, and runs it through
        // create, start and resume.
        Robolectric.buildActivity(SharingActivity.class, started).setup();
        // Only now does the held work end and the share run.
        hold.countDown();
        awaitSharing(context, 30);
        // The newest dialog is the one the failure raised; the asserts require it shown with the
        // sharing-failed title.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.sharingfailed), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    /** Taps the entry with this title in a preference list, as a user does. */
    public static Preference tap(ListView list, String title) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // String.valueOf turns a null title into "null", so such an entry just fails to match.
            if (item instanceof Preference && title.equals(String.valueOf(((Preference) item).getTitle()))) {
                // A null view is passed; the list's click listener gets the position and id.
                list.performItemClick(null, i, adapter.getItemId(i));
                // Runs what the click posted, such as opening a nested screen's dialog.
                ShadowLooper.idleMainLooper();
                return (Preference) item;
            }
        }
        throw new AssertionError("\"" + title + "\" is not listed");
    }
}
