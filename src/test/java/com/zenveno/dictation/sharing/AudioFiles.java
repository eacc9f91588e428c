/*
 * Parses a RIFF/WAVE byte array through a little-endian ByteBuffer, asserting the header and chunk
 * layout as it goes, and returns a Wave holding the format fields and the samples as 16-bit
 * shorts. read walks the chunks and keeps fmt, fact and data. It then either views the data chunk
 * directly as shorts (PCM, format 1) or hands it to decodeIma, which runs the IMA ADPCM decoder
 * over the STEPS and INDEX_ADJUST tables. tone and toneError let the tests measure decoded samples
 * against the recorded sine as a root-mean-square error.
 */
package com.zenveno.dictation.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Reads back the RIFF/WAVE files the sharing targets produce: PCM and IMA ADPCM. */
final class AudioFiles {

    /**
     * The IMA ADPCM step sizes, selected by a step index that the decoder keeps within 0..88, so
     * the table must keep exactly 89 entries.
     */
    private static final int[] STEPS = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66,
            73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408,
            449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630,
            9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
    /**
     * Indexed by a nibble's three magnitude bits: values 0 to 3 lower the step index by one, and
     * values 4 to 7 raise it by 2, 4, 6 or 8.
     */
    private static final int[] INDEX_ADJUST = {-1, -1, -1, -1, 2, 4, 6, 8};

    /** The fields of a mono WAVE file that a player reads, and its samples decoded. */
    static final class Wave {
        int format;
        int channels;
        int rate;
        int byteRate;
        int blockAlign;
        int bits;
        int samplesPerBlock;
        /**
         * Stays -1 when the file has no fact chunk, as the PCM files have none.
         */
        int factSamples = -1;
        short[] samples;
    }

    private AudioFiles() {
    }

    /** Parses the chunks, checks the RIFF size and decodes the data chunk (format 1 or 17). */
    static Wave read(byte[] file) {
        ByteBuffer in = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", fourCC(in));
        // The RIFF size counts everything after the 8-byte RIFF header, so a 1000-byte file must
        // declare 992.
        assertEquals(file.length - 8, in.getInt());
        assertEquals("WAVE", fourCC(in));
        Wave wave = new Wave();
        byte[] data = null;
        // Fewer than 8 remaining bytes cannot hold a chunk id and size, so any such tail ends the
        // walk.
        while (in.remaining() >= 8) {
            String id = fourCC(in);
            int size = in.getInt();
            // Taken before the body is read, so the walk can jump past unread fields and unknown
            // chunks whatever each branch consumed.
            int end = in.position() + size;
            if (id.equals("fmt ")) {
                wave.format = in.getShort();
                wave.channels = in.getShort();
                wave.rate = in.getInt();
                wave.byteRate = in.getInt();
                wave.blockAlign = in.getShort();
                wave.bits = in.getShort();
                // Only a fmt chunk of 20 bytes or more carries the extension size and samples per
                // block; a 16-byte PCM fmt chunk stops before them, leaving samplesPerBlock at 0.
                if (size >= 20) {
                    // The extension size is read only to step over it.
                    in.getShort();
                    wave.samplesPerBlock = in.getShort();
                }
            } else if (id.equals("fact")) {
                wave.factSamples = in.getInt();
            } else if (id.equals("data")) {
                // This forces data to be the last chunk: any chunk after it moves the end short of
                // the file length and fails here.
                assertEquals("data chunk runs to the end of the file", file.length, end);
                data = new byte[size];
                in.get(data);
            }
            in.position(end);
        }
        assertEquals(1, wave.channels);
        if (wave.format == 1) {
            assertEquals(16, wave.bits);
            // Two bytes per sample, so a trailing odd byte would be dropped.
            wave.samples = new short[data.length / 2];
            ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(wave.samples);
        } else {
            assertEquals(17, wave.format);
            assertEquals(4, wave.bits);
            // Only whole blocks are accepted; for example, 1024 bytes at blockAlign 256 are
            // exactly four blocks.
            assertEquals(0, data.length % wave.blockAlign);
            wave.samples = decodeIma(data, wave.blockAlign, wave.samplesPerBlock);
        }
        return wave;
    }

    private static short[] decodeIma(byte[] data, int blockAlign, int samplesPerBlock) {
        // A block is a 4-byte header followed by blockAlign - 4 bytes of two nibbles each, plus
        // the header's own sample: 256-byte blocks give 252 * 2 + 1 = 505 samples.
        assertEquals((blockAlign - 4) * 2 + 1, samplesPerBlock);
        // The output always holds whole blocks, so padding samples in the last block are decoded
        // too and callers must cut to the true length.
        short[] out = new short[data.length / blockAlign * samplesPerBlock];
        ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int n = 0;
        for (int block = 0; block < data.length / blockAlign; block++) {
            // Each block restarts the predictor from its header, and that header value is emitted
            // as the block's first sample.
            int predictor = in.getShort();
            int index = in.get() & 0xFF;
            assertTrue("step index " + index, index <= 88);
            // Skips the header's reserved byte.
            in.get();
            out[n++] = (short) predictor;
            for (int i = 0; i < blockAlign - 4; i++) {
                int pair = in.get() & 0xFF;
                // Within each byte the low nibble is decoded first, then the high nibble.
                for (int nibble : new int[] {pair & 0x0F, pair >> 4}) {
                    int step = STEPS[index];
                    // The difference is step/8 plus step, step/2 and step/4 for each magnitude bit
                    // set: with step 16 and nibble 5 (bits 4 and 1) it is 2 + 16 + 4 = 22.
                    int diff = step >> 3;
                    if ((nibble & 4) != 0) diff += step;
                    if ((nibble & 2) != 0) diff += step >> 1;
                    if ((nibble & 1) != 0) diff += step >> 2;
                    // Bit 3 is the sign, so nibble 13 subtracts the same 22 that nibble 5 adds.
                    predictor += (nibble & 8) != 0 ? -diff : diff;
                    // Clamped to the 16-bit range so that the short cast below never wraps around.
                    predictor = Math.max(-32768, Math.min(32767, predictor));
                    // Keeps the index within the table, so long runs of large or small nibbles
                    // cannot step outside STEPS.
                    index = Math.max(0, Math.min(88, index + INDEX_ADJUST[nibble & 7]));
                    out[n++] = (short) predictor;
                }
            }
        }
        return out;
    }

    /** The tone TestSupport.recordedDictation records, sample i at the given rate. */
    static short tone(int i, int rate) {
        // A 440 Hz sine of amplitude 8000, truncated toward zero by the cast: at rate 8000 and i =
        // 5 the angle is 1.728 rad, and 8000 * 0.9877 gives 7901.
        return (short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate));
    }

    /** Root mean square of the difference between the samples and the recorded tone. */
    static double toneError(short[] samples, int count, int rate) {
        // A count of 0 yields 0/0, which is NaN rather than an error.
        double sum = 0;
        for (int i = 0; i < count; i++) {
            // Compares index by index from sample 0, so samples must hold at least count entries.
            double d = samples[i] - tone(i, rate);
            sum += d * d;
        }
        return Math.sqrt(sum / count);
    }

    private static String fourCC(ByteBuffer in) {
        byte[] id = new byte[4];
        in.get(id);
        // Chunk ids are ASCII, so the four bytes map one-to-one to characters.
        return new String(id, java.nio.charset.StandardCharsets.US_ASCII);
    }
}
