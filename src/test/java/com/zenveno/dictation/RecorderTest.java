/*
 * Drives the dictation recorder screen the way a user does, under Robolectric. Each test opens the
 * screen on a dictation, presses buttons, feeds samples to the Microphone and lets the shadow
 * speaker take samples. It then checks the screen's texts and images, the engine state, and what
 * was stored: the big-endian sample file and the dictation's properties file. Every activity
 * opened through controller() is remembered, so tearDown can pause and disable engines still
 * running. The recorder and player threads are synchronised through awaitDrained, await and thread
 * joins. Main-thread work runs only when the main looper is idled.
 */
package com.zenveno.dictation;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.zenveno.dictation.core.AudioEngine;
import com.zenveno.dictation.core.AudioEngine.AudioEngineState;
import com.zenveno.dictation.fragment.DictationListFragment;
import com.zenveno.dictation.model.Bookmark;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.model.DictationManager;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.receivers.PhoneBroadcastReceiver;
import com.zenveno.dictation.receivers.SharingEvent;
import com.zenveno.dictation.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recorder screen driven as a user drives it: the microphone is fed through
 * ShadowAudioRecord, the speaker is {@link ShadowSpeaker}. The sample rate is the default 11025 Hz.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeaker.class)
public class RecorderTest {

    /**
     * Stored positions and lengths are counted in samples at this rate; the engine's
     * getCurrentPosition and getCurrentLength count tenths of a second. For example, one second is
     * 11025 samples, 22050 bytes on disk, and 10 from the engine.
     */
    private static final int RATE = 11025;
    /**
     * This is the upper bound for every wait in the class: await, awaitDrained, the Microphone's
     * blocking read and each thread join.
     */
    private static final long WAIT_MS = 30_000;

    private Application app;
    private Microphone microphone;
    /**
     * Filled by controller(), so tearDown reaches the engine of every screen a test opened; a test
     * that disables an engine itself removes that screen first.
     */
    private final List<DictationActivity> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // With both permissions granted, the screen starts its engine without asking; the
        // permission tests deny them again for themselves.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        microphone = new Microphone();
        // From here on, every AudioRecord read the recorder makes is answered by this test's
        // Microphone.
        ShadowAudioRecord.setSource(microphone);
        // ShadowSpeaker keeps static state, so it is reset before every test.
        ShadowSpeaker.reset();
        freshProcess();
    }

    @After
    public void tearDown() {
        for (DictationActivity activity : opened) {
            AudioEngine engine = activity.engine;
            // A screen whose engine was never created, or was already disabled by the test, needs
            // nothing more.
            if (engine == null || engine.getState() == AudioEngineState.DISABLED) {
                continue;
            }
            // An engine that is still recording or playing is paused before it is disabled.
            if (engine.getState() != AudioEngineState.IDLE) {
                engine.pause();
            }
            // A read waits for sound; released, it returns at once, so disable() can join the
            // recorder thread.
            microphone.release();
            engine.disable();
        }
        // The source is removed so that the next test's setUp installs a fresh Microphone.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordWritesTheGainedSamplesAndShowsLengthAndLevel() throws Exception {
        Dictation dictation = DictationListFragment.dictationFactory.create(app);
        DictationActivity activity = open(dictation);
        // A new dictation starts with no length.
        assertEquals("00:00:00.0", text(activity, R.id.lengthText));

        click(activity, R.id.recordingbutton);
        assertEquals(AudioEngineState.RECORDING, activity.engine.getState());
        assertEquals(R.drawable.recordingrecordingbutton, image(activity, R.id.recordingbutton));
        // Two seconds at amplitude 4000 gives 22050 samples.
        short[] tone = tone(2, 4000);
        microphone.feed(tone);
        // The recorder must have read every fed sample and asked for more before the texts are
        // checked; tick() then lets the screen show the new length.
        microphone.awaitDrained();
        tick();
        assertEquals("00:00:02.0", text(activity, R.id.lengthText));
        assertEquals("00:00:02.0", text(activity, R.id.positionText));
        // At gain 3 the tone peaks near 12000, which lights the first level segment but not the
        // twentieth.
        assertEquals(R.drawable.level_2x_1, image(activity, R.id.level1));
        assertEquals(R.drawable.level_off_2x_20, image(activity, R.id.level20));

        click(activity, R.id.recordingbutton);
        tick();
        assertEquals(AudioEngineState.IDLE, activity.engine.getState());
        assertEquals(R.drawable.recordingrecordbutton, image(activity, R.id.recordingbutton));
        // Once recording stops, the level display goes dark again.
        assertEquals(R.drawable.level_off_2x_1, image(activity, R.id.level1));
        // The default gain level 0 triples every sample.
        assertArrayEquals(scaled(tone, 3.0), frames(dictation, 0));
        Properties stored = properties(dictation);
        // The stored length and position are in samples: 2 × 11025 = 22050, and the position stays
        // at the end of what was recorded.
        assertEquals("22050", stored.getProperty("CURRENTLENGTH"));
        assertEquals("22050", stored.getProperty("CURRENTPOSITION"));
        assertEquals("1", stored.getProperty("FILECOUNT"));
        assertEquals("11025", stored.getProperty("SAMPLINGRATE"));
    }

    @Test
    public void gainClipsAndVoiceActivationDecidesWhetherLongSilenceIsKept() throws Exception {
        // The speech is 5512 samples of tone, 22050 of silence and 5512 of tone, 33074 samples in
        // all, since 0.5 × 11025 is truncated to 5512.
        short[] speech = concat(tone(0.5, 2000), new short[2 * RATE], tone(0.5, 2000));

        setting(PreferenceKeys.GAIN_LEVEL, "2");
        setting(PreferenceKeys.VOICE_ACTIVATION, false);
        Dictation loud = recordOnce(speech);
        // Gain level 2 is 30 times: 2000 becomes 32767 at most, and all silence is kept.
        assertArrayEquals(scaled(speech, 30.0), frames(loud, 0));

        setting(PreferenceKeys.GAIN_LEVEL, "0");
        setting(PreferenceKeys.VOICE_ACTIVATION, true);
        // With voice activation and gain 3, the stretch of silence is cut short.
        Dictation cut = recordOnce(speech);
        short[] kept = frames(cut, 0);
        // 0.6 s of silence is the most voice activation lets through, give or take one read.
        assertTrue("kept " + kept.length, kept.length < RATE + RATE * 6 / 10 + 2 * 2756);
        assertTrue("kept " + kept.length, kept.length > RATE + RATE * 6 / 10);
        // The last RATE / 2 = 5512 samples must be the second burst, tripled and intact, so the
        // cut falls inside the silence and never inside the tone.
        short[] ending = Arrays.copyOfRange(kept, kept.length - RATE / 2, kept.length);
        assertArrayEquals(scaled(tone(0.5, 2000), 3.0), ending);
    }

    @Test
    public void recordingAfterASeekBackOverwritesWithoutShortening() throws Exception {
        // The dictation holds three seconds of recorded samples, 33075 in all.
        Dictation dictation = TestSupport.recordedDictation(app, 3);
        short[] before = frames(dictation, 0);
        DictationActivity activity = open(dictation);
        // A third of the track of a 3 s dictation is 1 s, which is 11025 samples.
        drag(activity, 1 / 3f);
        assertEquals(RATE, position(activity));

        click(activity, R.id.recordingbutton);
        short[] tone = tone(1, 4000);
        microphone.feed(tone);
        microphone.awaitDrained();
        click(activity, R.id.recordingbutton);
        tick();
        // Recording one second from 1 s moves the position to 2 s, while the length stays at 3 s
        // because the new samples overwrite old ones.
        assertEquals("00:00:02.0", text(activity, R.id.positionText));
        assertEquals("00:00:03.0", text(activity, R.id.lengthText));
        short[] expected = before.clone();
        // Only samples 11025 to 22049 are replaced, by the tone at gain 3; the samples before and
        // after them are unchanged.
        System.arraycopy(scaled(tone, 3.0), 0, expected, RATE, RATE);
        assertArrayEquals(expected, frames(dictation, 0));
    }

    @Test
    public void theFreeBuildStopsRecordingAtThirtySeconds() throws Exception {
        // The 30-second limit checked here applies only to the free build.
        assertTrue(Utils.isFreeVersion(app));
        Dictation dictation = DictationListFragment.dictationFactory.create(app);
        DictationActivity activity = open(dictation);

        click(activity, R.id.recordingbutton);
        // Feeding 31 s means one second more than the free build accepts, so the engine has to
        // stop by itself.
        microphone.feed(tone(31, 4000));
        await("the recording pauses by itself", () -> activity.engine.getState() == AudioEngineState.IDLE);
        // This returns only once the whole 31 s, the last unrecorded second included, has been
        // read from the microphone.
        microphone.awaitDrained();
        tick();
        assertEquals("00:00:30.0", text(activity, R.id.lengthText));
        assertEquals(R.drawable.recordingrecordbutton, image(activity, R.id.recordingbutton));

        click(activity, R.id.recordingbutton);
        // Recording again at the limit stops at once and adds nothing.
        microphone.feed(tone(1, 4000));
        await("the recording pauses again", () -> activity.engine.getState() == AudioEngineState.IDLE);
        tick();
        assertEquals("00:00:30.0", text(activity, R.id.lengthText));
        // 30 × 11025 samples at 2 bytes each is 661500 bytes, so the file did not grow beyond the
        // limit.
        assertEquals(30 * RATE * 2, dictation.getAudioFileForIndex(0).length());
        assertEquals(String.valueOf(30 * RATE), properties(dictation).getProperty("CURRENTLENGTH"));
    }

    @Test
    public void playPausesAtItsPositionAndTheSliderSeeks() throws Exception {
        Dictation dictation = TestSupport.recordedDictation(app, 3);
        short[] recorded = frames(dictation, 0);
        DictationActivity activity = open(dictation);
        assertEquals("00:00:03.0", text(activity, R.id.lengthText));

        click(activity, R.id.playbutton);
        assertEquals(AudioEngineState.PLAYING, activity.engine.getState());
        assertEquals(R.drawable.recordingplayingbutton, image(activity, R.id.playbutton));
        // The speaker is allowed one second of samples; the engine position then reaches 10
        // tenths.
        ShadowSpeaker.allow(RATE);
        await("one second is played", () -> activity.engine.getCurrentPosition() == 10);
        click(activity, R.id.playbutton);
        tick();
        assertEquals(AudioEngineState.IDLE, activity.engine.getState());
        assertEquals(R.drawable.recordingplaybutton, image(activity, R.id.playbutton));
        assertEquals("00:00:01.0", text(activity, R.id.positionText));
        // The speaker took exactly the first 11025 recorded samples, no more.
        assertArrayEquals(Arrays.copyOf(recorded, RATE), ShadowSpeaker.played());
        // The pause position is stored in samples.
        assertEquals(String.valueOf(RATE), properties(dictation).getProperty("CURRENTPOSITION"));

        // The slider counts tenths of a second, so a 3 s dictation has a maximum of 30.
        assertEquals(30, ((SeekBar) activity.findViewById(R.id.seekBar1)).getMax());
        drag(activity, 0.5f);
        // Half of 3 s is 1.5 s: 15 × 11025 / 10 = 16537 samples.
        assertEquals(15 * RATE / 10, position(activity));

        click(activity, R.id.playbutton);
        // The allowance is more than the 16538 samples that remain, so playback reaches the end
        // and stops by itself.
        ShadowSpeaker.allow(3 * RATE);
        await("playback ends by itself", () -> activity.engine.getState() == AudioEngineState.IDLE);
        tick();
        assertEquals("00:00:03.0", text(activity, R.id.positionText));
        assertEquals(R.drawable.recordingplaybutton, image(activity, R.id.playbutton));
        short[] played = ShadowSpeaker.played();
        // What was played after the first 11025 samples is the recording from 16537 to its end at
        // 33075.
        assertArrayEquals(Arrays.copyOfRange(recorded, 15 * RATE / 10, 3 * RATE),
                Arrays.copyOfRange(played, RATE, played.length));
    }

    @Test
    public void anEngineEnabledAgainRecordsOnInItsFileAndASecondPlayStillStopsAtPause() throws Exception {
        Dictation dictation = TestSupport.recordedDictation(app, 3);
        short[] before = frames(dictation, 0);
        // An engine with no screen; its listener ignores every state change.
        AudioEngine engine = engine(dictation);
        // The release lets the recorder's pending read return, so disable() is not held up.
        microphone.release();
        engine.disable();
        engine.enable();
        // The position is set to the end, 33075 samples, so the recording is appended.
        engine.setPosition(3 * RATE);
        engine.record();
        short[] tone = tone(1, 4000);
        microphone.feed(tone);
        microphone.awaitDrained();
        engine.pause();
        // Enabling again records on into the same file; no second file is started.
        assertEquals("1", properties(dictation).getProperty("FILECOUNT"));
        assertArrayEquals(concat(before, scaled(tone, 3.0)), frames(dictation, 0));

        engine.setPosition(0);
        engine.play();
        // A second play() while already playing must not start another playback that pause() would
        // miss.
        engine.play();
        ShadowSpeaker.allow(RATE);
        await("one second is played", () -> engine.getCurrentPosition() == 10);
        engine.pause();
        Thread.sleep(100);
        // More samples are allowed after the pause and time is given to take them; the checks
        // below require that nothing took them.
        ShadowSpeaker.allow(RATE);
        Thread.sleep(200);
        assertEquals(10, engine.getCurrentPosition());
        assertEquals(RATE, ShadowSpeaker.played().length);
        // This engine is not in opened, so it is disabled here rather than in tearDown.
        microphone.release();
        engine.disable();
    }

    @Test
    public void windingMovesWhileHeldAndReleasePlaysOn() throws Exception {
        Dictation dictation = TestSupport.recordedDictation(app, 10);
        short[] recorded = frames(dictation, 0);
        DictationActivity activity = open(dictation);
        // The step is (int)(0.3 × 11025) = 3307 samples, 0.3 s.
        int step = (int) (0.3 * RATE);

        // Pressing forward moves at once by 3 steps, 9921 samples, and playback does not start
        // while the button is held.
        touch(activity.findViewById(R.id.forwardbutton), MotionEvent.ACTION_DOWN, 1);
        assertEquals(R.drawable.recordingplaybutton, image(activity, R.id.playbutton));
        assertEquals(3 * step, position(activity));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // After 300 ms of looper time with the button held, the position is 6 steps, 19842. The
        // winding runs as the main looper's clock advances.
        assertEquals(6 * step, position(activity));
        touch(activity.findViewById(R.id.forwardbutton), MotionEvent.ACTION_UP, 1);
        // Releasing the winding button starts playback from where the winding stopped.
        assertEquals(AudioEngineState.PLAYING, activity.engine.getState());
        assertEquals(R.drawable.recordingplayingbutton, image(activity, R.id.playbutton));
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // Playback holds its position until the speaker is allowed samples.
        assertEquals(6 * step, position(activity));
        ShadowSpeaker.allow(100);
        // 100 allowed samples move the position from 19842 to 19942; the speaker received exactly
        // those recorded samples.
        await("playing on", () -> position(activity) == 6 * step + 100);
        assertArrayEquals(Arrays.copyOfRange(recorded, 6 * step, 6 * step + 100), ShadowSpeaker.played());

        int from = position(activity);
        touch(activity.findViewById(R.id.fastforwardbutton), MotionEvent.ACTION_DOWN, 1);
        touch(activity.findViewById(R.id.fastforwardbutton), MotionEvent.ACTION_UP, 1);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // A press and release of fast forward moves 9 steps, 29763 samples: from 19942 to 49705.
        assertEquals(from + 9 * step, position(activity));

        from = position(activity);
        touch(activity.findViewById(R.id.backbutton), MotionEvent.ACTION_DOWN, 1);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        touch(activity.findViewById(R.id.backbutton), MotionEvent.ACTION_UP, 1);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // Back held for 300 ms, then released, moves back 2 × 5 steps, 33070 samples: from 49705
        // to 16635.
        assertEquals(from - 2 * 5 * step, position(activity));

        touch(activity.findViewById(R.id.fastbackbutton), MotionEvent.ACTION_DOWN, 1);
        touch(activity.findViewById(R.id.fastbackbutton), MotionEvent.ACTION_UP, 1);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // Fast back from 16635 stops at 0 and does not go below the start.
        assertEquals(0, position(activity));
        assertEquals("00:00:00.0", text(activity, R.id.positionText));

        // A second press within 300 ms of the first winds at the speed of one.
        touch(activity.findViewById(R.id.forwardbutton), MotionEvent.ACTION_DOWN, 1);
        touch(activity.findViewById(R.id.forwardbutton), MotionEvent.ACTION_UP, 1);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        touch(activity.findViewById(R.id.forwardbutton), MotionEvent.ACTION_DOWN, 1);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // From 0, this ends at 12 steps, 39684 samples, still inside the 110250-sample dictation.
        assertEquals(2 * 3 * step + 2 * 3 * step, position(activity));
        touch(activity.findViewById(R.id.forwardbutton), MotionEvent.ACTION_UP, 1);
    }

    @Test
    public void lockDisablesRecordingAndStaysOnTheDictationWithItsBookmarks() throws Exception {
        Dictation dictation = TestSupport.recordedDictation(app, 6);
        dictation.addBookmark(20);
        dictation.addBookmark(40);
        // The controller is kept because this test closes the screen itself and checks what was
        // stored.
        ActivityController<DictationActivity> controller = controller(dictation);
        DictationActivity activity = controller.get();
        assertTrue(activity.findViewById(R.id.recordingbutton).isEnabled());

        click(activity, R.id.lockbutton);
        assertFalse(activity.findViewById(R.id.recordingbutton).isEnabled());
        assertEquals(R.drawable.lockedbutton, image(activity, R.id.lockbutton));
        close(controller);
        // Lock state is stored in the dictation's properties file as the text true or false.
        assertEquals("true", properties(dictation).getProperty("LOCKED"));

        // Resetting the static lock flag means the reopened screen can take its lock only from
        // what was stored.
        freshProcess();
        ActivityController<DictationActivity> again = controller(dictation);
        DictationActivity reopened = again.get();
        assertFalse(reopened.findViewById(R.id.recordingbutton).isEnabled());
        assertEquals(R.drawable.lockedbutton, image(reopened, R.id.lockbutton));
        // Bookmark positions come back in the order they were added.
        assertEquals(Arrays.asList(20, 40), bookmarks(reopened.dictation));
        reopened.dictation.addBookmark(50);

        click(reopened, R.id.lockbutton);
        assertTrue(reopened.findViewById(R.id.recordingbutton).isEnabled());
        assertEquals(R.drawable.unlockedbutton, image(reopened, R.id.lockbutton));
        close(again);
        assertEquals("false", properties(dictation).getProperty("LOCKED"));
        // A new DictationManager reads the dictation back from storage, so the bookmark added
        // while the screen was open must have been saved.
        Dictation stored = new DictationManager(app).getDictation(dictation.getUuid());
        assertEquals(Arrays.asList(20, 40, 50), bookmarks(stored));
        // The first bookmark in iteration order, at 20, is deleted by its ID, and the deletion is
        // stored too.
        stored.deleteBookmark(stored.getBookmarks().iterator().next().getID());
        assertEquals(Arrays.asList(40, 50), bookmarks(new DictationManager(app).getDictation(dictation.getUuid())));
    }

    @Test
    public void aCopyKeepsItsBookmarksBarcodeAndLockWhenItIsChanged() throws Exception {
        Dictation dictation = TestSupport.recordedDictation(app, 2);
        dictation.addBookmark(20);
        dictation.setBarcode("4711");
        dictation.setLocked(true);

        // The copy gets its own UUID and its own storage; changing it must keep the bookmark,
        // barcode and lock that were copied.
        Dictation copy = dictation.copy();
        copy.setCurrentPosition(RATE);
        assertEquals(Arrays.asList(20), bookmarks(copy));
        assertEquals("4711", copy.getBarcode());
        assertTrue(copy.isLocked());
        // The copy's position was set in samples, and it is read back from storage in samples.
        Dictation stored = new DictationManager(app).getDictation(copy.getUuid());
        assertEquals(Arrays.asList(20), bookmarks(stored));
        assertEquals("4711", stored.getBarcode());
        assertTrue(stored.isLocked());
        assertEquals(RATE, stored.getCurrentPosition());
        // The audio of the copy matches the original sample for sample.
        assertArrayEquals(frames(dictation, 0), frames(copy, 0));
    }

    @Test
    public void quickShareNeedsAProfileThenPausesAndSharesThisDictation() throws Exception {
        Dictation dictation = TestSupport.recordedDictation(app, 1);
        // As deleting the quick-sharing profile in the settings leaves it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .remove("com.zenveno.dictation.application_" + PreferenceKeys.QUICKSHARINGUUID).commit();
        // Without a profile stored under the quick-sharing key, the share button is disabled.
        ActivityController<DictationActivity> withoutProfile = controller(dictation);
        assertFalse(withoutProfile.get().findViewById(R.id.sharebutton).isEnabled());
        close(withoutProfile);

        // The Export profile is stored and its UUID saved as the quick-sharing setting.
        String profile = TestSupport.storeProfile(app, Plugins.EXPORT, "Export", Collections.emptyMap());
        setting(PreferenceKeys.QUICKSHARINGUUID, profile);
        DictationActivity activity = open(dictation);
        assertTrue(activity.findViewById(R.id.sharebutton).isEnabled());
        click(activity, R.id.recordingbutton);
        microphone.feed(tone(1, 4000));
        microphone.awaitDrained();

        // Sharing while recording first pauses the engine.
        click(activity, R.id.sharebutton);
        assertEquals(AudioEngineState.IDLE, activity.engine.getState());
        assertEquals(R.drawable.recordingrecordbutton, image(activity, R.id.recordingbutton));
        Intent sharing = null;
        // Every started activity is drained, and the last one that carries the dictation's UUID
        // extra is kept.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (started.hasExtra("com.zenveno.dictation.record_" + PreferenceKeys.UUID)) {
                sharing = started;
            }
        }
        assertNotNull(sharing);
        assertEquals(SharingActivity.class.getName(), sharing.getComponent().getClassName());
        assertEquals(dictation.getUuid(), sharing.getStringExtra("com.zenveno.dictation.record_" + PreferenceKeys.UUID));
        assertEquals(profile, sharing.getStringExtra("com.zenveno.dictation.plugin_" + PreferenceKeys.UUID));
        boolean sharingStarted = false;
        // A broadcast on the sharing action whose event extra is SHARINGSTARTED must have been
        // sent.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            sharingStarted |= Constants.SHARING_BROADCAST.equals(broadcast.getAction())
                    && SharingEvent.SHARINGSTARTED.name().equals(broadcast.getStringExtra(SharingEvent.EVENTKEY.name()));
        }
        assertTrue(sharingStarted);
        // The work query covers every state, so work that has already finished also counts.
        assertFalse(WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.values())).get().isEmpty());
        TestSupport.awaitSharing(app, 20);
    }

    @Test
    public void aPhoneCallPausesTheRecordingAndClosesTheScreen() throws Exception {
        Dictation dictation = DictationListFragment.dictationFactory.create(app);
        DictationActivity activity = open(dictation);
        click(activity, R.id.recordingbutton);
        microphone.feed(tone(1, 4000));
        microphone.awaitDrained();

        // The idle phone state is not a call: recording goes on and the screen stays open.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(AudioEngineState.RECORDING, activity.engine.getState());
        assertFalse(activity.isFinishing());

        // A ringing phone pauses the recording, keeping the one second recorded, and finishes the
        // screen.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals(AudioEngineState.IDLE, activity.engine.getState());
        assertTrue(activity.isFinishing());
        assertEquals(String.valueOf(RATE), properties(dictation).getProperty("CURRENTLENGTH"));
    }

    @Test
    public void withTheScreenOffPausingKeepsRecordingWithItOnItDisablesTheEngine() throws Exception {
        Dictation dictation = DictationListFragment.dictationFactory.create(app);
        ActivityController<DictationActivity> controller = controller(dictation);
        DictationActivity activity = controller.get();
        click(activity, R.id.recordingbutton);
        microphone.feed(tone(1, 4000));
        microphone.awaitDrained();

        // The broadcast reaches the screen listener only when the main looper is idled.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertFalse(ScreenActionListener.screenActionOn);
        // The pause thread decides while the screen is still off.
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        // Pausing starts a thread that decides what to do with the engine; joining it ensures the
        // decision has been made.
        controller.pause();
        joinThreadsStartedSince(running);
        microphone.feed(tone(1, 4000));
        microphone.awaitDrained();
        assertEquals(AudioEngineState.RECORDING, activity.engine.getState());
        // Recording went on through the pause: two seconds are recorded, which the engine reports
        // as 20 tenths.
        assertEquals(20, activity.engine.getCurrentLength());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        assertTrue(ScreenActionListener.screenActionOn);
        controller.resume();
        assertEquals(AudioEngineState.RECORDING, activity.engine.getState());
        // Leaving while the microphone still delivers stops the recorder and keeps what it recorded.
        Field recorderThread = AudioEngine.class.getDeclaredField("recorderThread");
        recorderThread.setAccessible(true);
        Thread recorder = (Thread) recorderThread.get(activity.engine);
        // This engine is disabled by the pause below, so tearDown must not handle it again.
        opened.remove(activity);
        // With 25 s fed, the microphone still has samples when the screen is left.
        microphone.feed(tone(25, 4000));
        controller.pause();
        microphone.release();
        // The release lets a read waiting for sound return, so the recorder thread can end.
        recorder.join(WAIT_MS);
        assertFalse(recorder.isAlive());
        assertEquals(AudioEngineState.DISABLED, activity.engine.getState());
        int kept = Integer.parseInt(properties(dictation).getProperty("CURRENTLENGTH"));
        // At least the two seconds recorded before leaving were kept, and the file holds 2 bytes
        // for every stored sample.
        assertTrue(kept >= 2 * RATE);
        assertEquals(2 * kept, dictation.getAudioFileForIndex(0).length());
    }

    @Test
    public void anEngineErrorShowsTheErrorDialogWithItsSupportMail() throws Exception {
        Dictation dictation = DictationListFragment.dictationFactory.create(app);
        // With a file count of 1, the engine expects audio file 0 to exist and tries to open it.
        dictation.setFilecount(1);
        // The engine cannot open its audio file when a folder stands in its place.
        assertTrue(dictation.getAudioFileForIndex(0).mkdirs());
        DictationActivity activity = open(dictation);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.error), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.errormessage), shadowOf(dialog).getMessage().toString());
        // The neutral button is labelled with the support mail.
        assertEquals(app.getString(R.string.supportemail), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        // Pressing the button starts a chooser around a send intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(Constants.SUPPORTMAIL, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The mail body carries the exception that the engine hit.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("FileNotFoundException"));
    }

    @Test
    public void theFirstStartWaitsForTheMicrophonePermissionWithoutAnErrorThenRecords() throws Exception {
        String[] audio = {Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS};
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // A handler that collects uncaught exceptions from any thread is installed, so a crash on
        // a background thread shows up in crashes; the previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            shadowOf(app).denyPermissions(audio);
            ActivityController<DictationActivity> controller = controller(DictationListFragment.dictationFactory.create(app));
            DictationActivity activity = controller.get();
            // Waiting for the permission must not show the error dialog.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            // The permission dialog covers the screen, the user grants, the screen comes back.
            controller.pause();
            shadowOf(app).grantPermissions(audio);
            // The grant result is delivered straight to the activity, as if the permission dialog
            // had answered.
            activity.onRequestPermissionsResult(2, audio, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            controller.resume();

            click(activity, R.id.recordingbutton);
            microphone.feed(tone(1, 4000));
            microphone.awaitDrained();
            assertEquals(AudioEngineState.RECORDING, activity.engine.getState());
            assertFalse(activity.isFinishing());
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            // No thread crashed at any point during the denial, the grant or the recording.
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void aMicrophoneRefusedForGoodClosesTheScreenInsteadOfAskingAgain() {
        String[] audio = {Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS};
        shadowOf(app).denyPermissions(audio);
        DictationActivity activity = open(DictationListFragment.dictationFactory.create(app));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();

        // Answered as the platform's permission dialog answers it.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, audio)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}));
        ShadowLooper.idleMainLooper();

        // The same request object means the screen did not ask again.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aQuickPauseAndResumeKeepsTheWakeLockOfTheResumedScreen() throws Exception {
        ActivityController<DictationActivity> controller = controller(DictationListFragment.dictationFactory.create(app));
        // This is the wake lock the screen holds while it is resumed.
        PowerManager.WakeLock lock = controller.get().wakelock;
        // The lock's monitor holds the pause thread at its lock check until the screen is back.
        synchronized (shadowOf(lock)) {
            controller.pause();
            controller.resume();
        }
        // Once the engine is DISABLED, the pause thread has got past the lock check.
        await("the pause thread has passed the lock", () -> controller.get().engine.getState() == AudioEngineState.DISABLED);

        // The pause thread found the screen resumed again and left the lock held; a real pause
        // releases it.
        assertTrue(lock.isHeld());
        controller.pause();
        assertFalse(lock.isHeld());

        // The same while the screen waits for the microphone, where onResume stops before the engine.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        // With the microphone denied, this screen waits for permission and creates no engine, so
        // the pause thread is joined instead of awaited.
        ActivityController<DictationActivity> waiting = controller(DictationListFragment.dictationFactory.create(app));
        PowerManager.WakeLock waitingLock = waiting.get().wakelock;
        // The thread snapshot is taken so that the thread started by the pause below can be
        // joined.
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        synchronized (shadowOf(waitingLock)) {
            waiting.pause();
            waiting.resume();
        }
        joinThreadsStartedSince(running);

        assertTrue(waitingLock.isHeld());
        waiting.pause();
        assertFalse(waitingLock.isHeld());
    }

    /**
     * Every thread that did not exist in the snapshot is joined, not only the engine's threads,
     * each for up to WAIT_MS; a thread that outlives that is passed by silently.
     */
    private static void joinThreadsStartedSince(Set<Thread> running) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!running.contains(thread)) {
                thread.join(WAIT_MS);
            }
        }
    }

    private ActivityController<DictationActivity> controller(Dictation dictation) {
        // The screen finds its dictation through the UUID extra.
        Intent intent = new Intent(app, DictationActivity.class)
                .putExtra("com.zenveno.dictation.record_" + PreferenceKeys.UUID, dictation.getUuid());
        // setup() runs create, start and resume; the idle afterwards runs whatever they posted to
        // the main thread.
        ActivityController<DictationActivity> controller = Robolectric.buildActivity(DictationActivity.class, intent).setup();
        opened.add(controller.get());
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** An engine on the dictation without its screen, enabled. */
    private AudioEngine engine(Dictation dictation) {
        AudioEngine engine = new AudioEngine((state, winding) -> { }, dictation, app);
        engine.enable();
        return engine;
    }

    private DictationActivity open(Dictation dictation) {
        return controller(dictation).get();
    }

    /** Records the samples into a new dictation and closes the engine again. */
    private Dictation recordOnce(short[] samples) throws InterruptedException {
        // The dictation is created fresh, so the settings in force when the screen opens apply to
        // this recording.
        Dictation dictation = DictationListFragment.dictationFactory.create(app);
        ActivityController<DictationActivity> controller = controller(dictation);
        click(controller.get(), R.id.recordingbutton);
        microphone.feed(samples);
        // Recording is stopped only after every fed sample has been read.
        microphone.awaitDrained();
        click(controller.get(), R.id.recordingbutton);
        close(controller);
        return dictation;
    }

    /** Leaves the screen, which disables its engine while the screen is on. */
    private void close(ActivityController<DictationActivity> controller) throws InterruptedException {
        // The release comes first so that a recorder read waiting on the microphone returns and
        // the engine can be disabled.
        microphone.release();
        controller.pause();
        // disable() stores the dictation after it reports DISABLED and lets go of its phone receiver last
        await("the engine is disabled", () -> controller.get().engine.getState() == AudioEngineState.DISABLED
                && shadowOf(app).getRegisteredReceivers().stream().noneMatch(w -> w.broadcastReceiver instanceof PhoneBroadcastReceiver));
        // The screen is finished only after its engine has let go of everything.
        controller.stop().destroy();
    }

    /** A new process starts with the recorder's static state as the class defines it. */
    private static void freshProcess() throws Exception {
        // Statics survive between tests in the same JVM; these two are reset to the values the
        // class defines.
        ScreenActionListener.screenActionOn = true;
        Field locked = DictationActivity.class.getDeclaredField("locked");
        locked.setAccessible(true);
        locked.setBoolean(null, false);
    }

    private void setting(PreferenceKeys key, Object value) {
        // Settings are stored in the default shared preferences under the application prefix plus
        // the key.
        String name = "com.zenveno.dictation.application_" + key;
        if (value instanceof Boolean) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(name, (Boolean) value).commit();
        } else {
            // Any value that is not a Boolean must be a String, or the cast throws.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(name, (String) value).commit();
        }
    }

    private void phoneState(String state) {
        // The phone state change arrives as a broadcast and is handled only when the main looper
        // is idled.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        ShadowLooper.idleMainLooper();
    }

    private static void click(DictationActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling afterwards runs whatever the click posted to the main thread.
        ShadowLooper.idleMainLooper();
    }

    /** Drags the slider to the given share of its track. */
    private static void drag(DictationActivity activity, float share) {
        SeekBar slider = activity.findViewById(R.id.seekBar1);
        // The touch point lies inside the track, between the paddings. For example, share 0.5 on a
        // 3 s dictation lands at 1.5 s.
        float x = slider.getPaddingLeft() + share * (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight());
        touch(slider, MotionEvent.ACTION_DOWN, x);
        touch(slider, MotionEvent.ACTION_UP, x);
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // The event is placed at the view's vertical middle with no meta state; x is used as
        // given.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled only after dispatch has finished with it.
        event.recycle();
        ShadowLooper.idleMainLooper();
    }

    /** Lets the screen's position updater run once. */
    private static void tick() {
        // The main looper's clock advances by 50 ms and due messages run.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    private static String text(DictationActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int image(DictationActivity activity, int id) {
        // This returns the resource ID the shown drawable was created from, which is compared with
        // R.drawable values.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static List<Integer> bookmarks(Dictation dictation) {
        List<Integer> positions = new ArrayList<>();
        for (Bookmark bookmark : dictation.getBookmarks()) {
            positions.add(bookmark.getPosition());
        }
        return positions;
    }

    private static int position(DictationActivity activity) {
        // The dictation's position, in samples, not the engine's tenths.
        return activity.dictation.getCurrentPosition();
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        // The condition is polled every 5 ms, with the main looper idled each time, so the
        // main-thread work that background threads post gets to run.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        // One more idle runs whatever the last change posted.
        ShadowLooper.idleMainLooper();
    }

    private static short[] tone(double seconds, int amplitude) {
        // The length is truncated: 0.5 s gives 5512 samples, 1 s gives 11025.
        short[] samples = new short[(int) (seconds * RATE)];
        for (int i = 0; i < samples.length; i++) {
            // A 440 Hz sine at the given peak amplitude, starting from 0.
            samples[i] = (short) (amplitude * Math.sin(2 * Math.PI * 440 * i / RATE));
        }
        return samples;
    }

    private static short[] concat(short[]... parts) {
        short[] all = new short[0];
        for (short[] part : parts) {
            int at = all.length;
            // The array grows by each part in turn; an empty part adds nothing.
            all = Arrays.copyOf(all, at + part.length);
            System.arraycopy(part, 0, all, at, part.length);
        }
        return all;
    }

    private static short[] scaled(short[] samples, double gain) {
        short[] out = new short[samples.length];
        for (int i = 0; i < samples.length; i++) {
            // Each sample is rounded, then clamped to the 16-bit range: 2000 × 30 = 60000 becomes
            // 32767, and -60000 becomes -32768.
            out[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(samples[i] * gain)));
        }
        return out;
    }

    /** The samples of one audio file: big-endian 16-bit PCM. */
    private static short[] frames(Dictation dictation, int index) throws IOException {
        byte[] bytes = Files.readAllBytes(dictation.getAudioFileForIndex(index).toPath());
        // An odd trailing byte, if there is one, is dropped.
        short[] samples = new short[bytes.length / 2];
        // ByteBuffer reads big-endian by default, which matches the file.
        ByteBuffer.wrap(bytes).asShortBuffer().get(samples);
        return samples;
    }

    private Properties properties(Dictation dictation) throws IOException {
        Properties properties = new Properties();
        // The properties file is named after the UUID and sits in the dictation's directory.
        try (FileInputStream in = new FileInputStream(new File(dictation.getDictationDirectory(), dictation.getUuid() + ".properties"))) {
            properties.load(in);
        }
        return properties;
    }

    /**
     * The test's microphone: a read hands out what the test fed, and waits while nothing is fed,
     * as a device waits for sound; once released, reads with nothing fed return at once.
     */
    static final class Microphone implements ShadowAudioRecord.AudioRecordSource {

        /**
         * Samples that were fed; next is the index of the first one not yet read.
         */
        private short[] pending = new short[0];
        private int next;
        /**
         * Set when a read finds nothing left to hand out; awaitDrained waits for this flag.
         */
        private boolean readWhileEmpty;
        /**
         * Once set, a read with nothing fed returns 0 instead of waiting; the next feed clears it.
         */
        private boolean released;

        synchronized void feed(short[] samples) {
            // Samples already read are dropped before the new ones are appended, so next starts
            // again at 0.
            pending = concat(Arrays.copyOfRange(pending, next, pending.length), samples);
            next = 0;
            // Both flags are cleared, so a later awaitDrained waits for these samples and reads
            // wait again.
            readWhileEmpty = false;
            released = false;
            // This wakes a read waiting for sound.
            notifyAll();
        }

        synchronized void release() {
            released = true;
            notifyAll();
        }

        /** Waits until everything fed was read and the recorder has come back for more. */
        synchronized void awaitDrained() throws InterruptedException {
            long end = System.currentTimeMillis() + WAIT_MS;
            // The flag turns true only when a read comes back to an empty buffer, which is after
            // every fed sample has been read.
            while (!readWhileEmpty) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the recorder did not read what was fed");
                }
                wait(10);
            }
        }

        @Override
        public synchronized int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
            long end = System.currentTimeMillis() + WAIT_MS;
            // The flag is set and waiters are woken before this read decides whether to return 0,
            // so awaitDrained also succeeds after a release.
            while (next == pending.length) {
                readWhileEmpty = true;
                notifyAll();
                // Returning 0 lets the recorder's loop go on without blocking forever: after a
                // release, after WAIT_MS, or after an interrupt, which is kept set.
                if (released || System.currentTimeMillis() > end) {
                    return 0;
                }
                try {
                    wait(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return 0;
                }
            }
            // A read hands out at most sizeInShorts samples; isBlocking is not consulted.
            int count = Math.min(sizeInShorts, pending.length - next);
            System.arraycopy(pending, next, audioData, offsetInShorts, count);
            next += count;
            return count;
        }
    }
}
