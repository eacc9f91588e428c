/*
 * Robolectric tests that share one recorded dictation through the "Default-Export" profile and
 * check the bytes the export writes into the registered media store provider. setUp registers the
 * provider, records the dictation and sets the profile's file-name setting. Each test may set the
 * global exporter; shareWithProfileFormat then sets the profile's own format, shares, waits for
 * the background work and returns the single stored entry. WAV and IMA4 results are read back
 * through AudioFiles, while M4A results are walked with mp4parser's box paths and their track
 * samples compared with the recorded tone.
 */
package com.zenveno.dictation.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MediaHeaderBox;
import com.coremedia.iso.boxes.SampleSizeBox;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.boxes.mp4.ESDescriptorBox;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.AudioSpecificConfig;
import com.googlecode.mp4parser.util.Path;
import com.zenveno.dictation.TestSupport;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.preferences.PreferenceKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

/**
 * The audio formats a share writes from the dictation's frames, picked by the profile's "audio
 * format" setting or, where that is the global default, by the global one. Shared through
 * "File Export", so the file is what lands in the media store.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioFormatTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Collects each file the export writes, as entries holding a name and bytes; every share here
     * must add exactly one entry.
     */
    private MediaStoreProvider media;
    private Dictation dictation;

    @Before
    public void setUp() throws Exception {
        media = MediaStoreProvider.register();
        dictation = TestSupport.recordedDictation(app, 1);
        dictation.setDescription("Ward round");
        // Keys are the plugin prefix, the setting name and the profile uuid; with this value the
        // shares below are expected to be named from the description, the space becoming an
        // underscore.
        preferences.edit().putString("com.zenveno.dictation.plugin_" + PreferenceKeys.EXPORTFILENAME + export().getUuid(), "5").commit();
    }

    @Test
    public void waveHoldsTheFramesAsSixteenBitPcm() throws Exception {
        byte[] file = shareWithProfileFormat("WAV", "Ward_round.wav");

        AudioFiles.Wave wave = AudioFiles.read(file);
        assertEquals(1, wave.format);
        assertEquals(dictation.getSamplingrate(), wave.rate);
        // 16-bit mono means 2 bytes per sample, so byteRate is twice the rate and blockAlign is 2.
        assertEquals(2 * wave.rate, wave.byteRate);
        assertEquals(2, wave.blockAlign);
        assertEquals(dictation.getCurrentLength(), wave.samples.length);
        // Zero tolerance, because PCM must carry the recorded samples unchanged.
        assertEquals(0.0, AudioFiles.toneError(wave.samples, wave.samples.length, wave.rate), 0.0);
    }

    @Test
    public void ima4HoldsTheFramesAsAdpcmBlocks() throws Exception {
        // The global exporter says WAV while the profile says IMA4, so a result in format 17
        // proves that the profile's own setting wins.
        preferences.edit().putString("com.zenveno.dictation.application_" + PreferenceKeys.AUDIOEXPORTER, "WAV").commit();
        byte[] file = shareWithProfileFormat("IMA4", "Ward_round.wav");

        AudioFiles.Wave wave = AudioFiles.read(file);
        assertEquals(17, wave.format);
        assertEquals(dictation.getSamplingrate(), wave.rate);
        assertEquals(256, wave.blockAlign);
        assertEquals(505, wave.samplesPerBlock);
        // The byte rate is derived from the block geometry with integer division: at 8000 Hz, 8000
        // * 256 / 505 = 4055.
        assertEquals(wave.rate * 256 / 505, wave.byteRate);
        assertEquals(dictation.getCurrentLength(), wave.factSamples);
        // Decoded samples round up to whole 505-sample blocks: 1000 recorded samples give (1000 +
        // 504) / 505 = 2 blocks, or 1010 samples.
        assertEquals((dictation.getCurrentLength() + 504) / 505 * 505, wave.samples.length);
        // ADPCM is lossy, so only the fact count of samples is compared, which leaves out the
        // block padding, and the RMS must stay under 400 against the amplitude of 8000.
        assertTrue(AudioFiles.toneError(wave.samples, wave.factSamples, wave.rate) < 400);
    }

    @Test
    public void m4aHoldsTheEncodersFramesInAnMp4AacTrack() throws Exception {
        TestSupport.addAacEncoder();
        // Frames that are the encoder's input blocks, so the track shows what reached the encoder.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(2048, 2048, (in, out) -> out.put(in)));
        preferences.edit().putString("com.zenveno.dictation.application_" + PreferenceKeys.AUDIOEXPORTER, "MP4").commit();
        // The profile format is the global-default string, so the global MP4 setting decides and
        // the file takes the .m4a name.
        byte[] file = shareWithProfileFormat(app.getString(com.zenveno.dictation.R.string.globaldefault), "Ward_round.m4a");

        // IsoFile and MovieCreator read from a file, so the shared bytes are first copied to the
        // cache directory.
        File copy = new File(app.getCacheDir(), "Ward_round.m4a");
        Files.write(copy.toPath(), file);
        int rate = dictation.getSamplingrate();
        // The pass-through encoder makes one frame for each input block of up to 1024 samples
        // (2048 bytes), including a short last block: 3000 samples give 3 frames.
        int frames = (dictation.getCurrentLength() + 1023) / 1024;
        try (IsoFile iso = new IsoFile(copy)) {
            MediaHeaderBox header = (MediaHeaderBox) Path.getPath(iso, "moov/trak/mdia/mdhd");
            assertEquals(rate, header.getTimescale());
            // Every frame counts for 1024 samples, even the short last one, so 3 frames give a
            // duration of 3072.
            assertEquals(frames * 1024L, header.getDuration());
            assertEquals(frames, ((SampleSizeBox) Path.getPath(iso, "moov/trak/mdia/minf/stbl/stsz")).getSampleCount());
            AudioSampleEntry entry = (AudioSampleEntry) Path.getPath(iso, "moov/trak/mdia/minf/stbl/stsd/mp4a");
            assertEquals(rate, entry.getSampleRate());
            assertEquals(1, entry.getChannelCount());
            AudioSpecificConfig config = ((ESDescriptorBox) Path.getPath(entry, "esds")).getEsDescriptor()
                    .getDecoderConfigDescriptor().getAudioSpecificInfo();
            // Object type 2 is AAC LC, the profile the track must declare.
            assertEquals(2, config.getAudioObjectType());
            assertEquals(rate, config.getSamplingFrequency());
            assertEquals(1, config.getChannelConfiguration());
        }
        try (FileInputStream in = new FileInputStream(copy)) {
            // Sized to exactly the recorded samples, because the pass-through frames concatenate
            // back into the input PCM; any extra bytes would overflow the buffer.
            ByteBuffer pcm = ByteBuffer.allocate(2 * dictation.getCurrentLength()).order(ByteOrder.LITTLE_ENDIAN);
            for (ByteBuffer frame : MovieCreator.build(in.getChannel()).getTracks().get(0).getSamples()) {
                pcm.put(frame);
            }
            short[] samples = new short[dictation.getCurrentLength()];
            // The flip moves the buffer from writing to reading before it is viewed as shorts.
            pcm.flip().asShortBuffer().get(samples);
            assertEquals(0.0, AudioFiles.toneError(samples, samples.length, rate), 0.0);
        }
    }

    @Test
    public void m4aKeepsOnlyAudioFramesAndEndsForAnEmptyDictation() throws Exception {
        TestSupport.addAacEncoder();
        // As a device's encoder: a frame for each full block of 1024 samples, and an empty buffer at the end of stream.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(2048, 2048, (in, out) -> {
            // Only a full 2048-byte input (1024 samples) yields a frame; the partial last block
            // and the empty end-of-stream buffer yield none.
            if (in.remaining() == 2048) {
                out.put(in);
            }
            // Marks the input as consumed whether or not a frame was written.
            in.position(in.limit());
        }));
        preferences.edit().putString("com.zenveno.dictation.application_" + PreferenceKeys.AUDIOEXPORTER, "MP4").commit();
        String global = app.getString(com.zenveno.dictation.R.string.globaldefault);
        // The partial tail is dropped, so the frame count is the recorded length divided by 1024,
        // rounded down.
        assertEquals(dictation.getCurrentLength() / 1024, m4aSamples(shareWithProfileFormat(global, "Ward_round.m4a")));

        // Cleared so that the next share is once more the only entry, as shareWithProfileFormat
        // requires.
        media.entries.clear();
        dictation = TestSupport.recordedDictation(app, 0);
        dictation.setDescription("Ward round");
        // A dictation of no length must still finish a readable file, one with zero samples.
        assertEquals(0, m4aSamples(shareWithProfileFormat(global, "Ward_round.m4a")));
    }

    private long m4aSamples(byte[] file) throws Exception {
        File copy = new File(app.getCacheDir(), "samples.m4a");
        Files.write(copy.toPath(), file);
        try (IsoFile iso = new IsoFile(copy)) {
            MediaHeaderBox header = (MediaHeaderBox) Path.getPath(iso, "moov/trak/mdia/mdhd");
            long samples = ((SampleSizeBox) Path.getPath(iso, "moov/trak/mdia/minf/stbl/stsz")).getSampleCount();
            // Asserts the same 1024-samples-per-frame rule for every call.
            assertEquals(samples * 1024, header.getDuration());
            return samples;
        }
    }

    /** Sets the export profile's audio format, shares the dictation and returns the file shared. */
    private byte[] shareWithProfileFormat(String format, String expectedName) throws Exception {
        // Uses the same key shape as setUp: plugin prefix, setting name and profile uuid.
        preferences.edit().putString("com.zenveno.dictation.plugin_" + PreferenceKeys.AUDIOEXPORTER + export().getUuid(), format).commit();
        new SharingManager(app).shareDictsThroughProfile(List.of(dictation), export());
        // The share runs as background work, so the test waits for it before reading the media
        // store.
        TestSupport.awaitSharing(app, 20);
        assertEquals(1, media.entries.size());
        assertEquals(expectedName, media.entries.get(0).name());
        return media.entries.get(0).bytes();
    }

    /**
     * The profile is looked up by name on every call, and the test fails if it is absent.
     */
    private Profile export() {
        for (Profile profile : new SharingManager(app).getConfiguredProfiles()) {
            if (profile.getName().equals("Default-Export")) {
                return profile;
            }
        }
        throw new AssertionError("no Default-Export profile");
    }
}
