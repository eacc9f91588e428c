/*
 * Encodes a dictation's 16-bit mono samples as IMA ADPCM inside a WAV file. startWorker reads the
 * length and sampling rate from the dictation and calls writeFile. writeFile writes a fixed
 * 60-byte header, then one 256-byte block for each run of up to 505 samples read through
 * DictationManager. The step index carries over from one block to the next, and cancellation is
 * checked only after each batch of up to 10000 blocks. finishWorker does nothing, so the base
 * class renames the file as written.
 */
package com.zenveno.dictation.sharing.audioexporter;

import android.content.Context;

import com.zenveno.dictation.core.exception.DictamusHandleException;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.model.DictationManager;
import com.zenveno.dictation.sharing.Profile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IMA4Exporter extends AbstractAudioExporter {

    public IMA4Exporter(Context context, int id) {
        super(context, id);
    }

    /**
     * Blocks handled between two cancel checks; at 505 samples a block this is about 5,050,000
     * samples.
     */
    private static final short EXPORTPACKETSPERSTEP = 10000;
    /**
     * Output bytes per block, used both as the WAV block align and as the packet size.
     */
    private static final short IMABLOCKSIZE = 256;


    /**
     * Index change for each 3-bit magnitude code, since the sign bit is masked off before lookup.
     * Codes 0 to 3 step down by one, and codes 4 to 7 step up by 2, 4, 6 or 8.
     */
    private static final int[] ima_indx_adjust =
            {
                    -1, -1, -1, -1, 2, 4, 6, 8,
                    -1, -1, -1, -1, 2, 4, 6, 8
            };

    /**
     * Step sizes for indices 0 to 88; writeFile clamps the index into that range.
     */
    private static final int[] ima_step_size =
            {
                    7, 8, 9, 10, 11, 12, 13, 14, 16, 17,
                    19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
                    50, 55, 60, 66, 73, 80, 88, 97, 107, 118,
                    130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
                    337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
                    876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
                    2272, 2499, 2749, 3024, 3327, 3660, 4026,
                    4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630,
                    9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500,
                    20350, 22385, 24623, 27086, 29794, 32767
            };


    private short[] loadRawAudio(long position, long blockmaxsize, Dictation dictation) throws IOException {
        return DictationManager.loadRawAudio(position, blockmaxsize, dictation);
    }

    private void writeFile(final long totallength, final int samplingrate, final String targetfile, Dictation dictation) throws IOException {
        final FileOutputStream stream = new FileOutputStream(targetfile);

        short blockAlign = IMABLOCKSIZE;
        final byte[] buffer = new byte[60];
        final ByteBuffer bb = ByteBuffer.wrap(buffer);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        short blocksize = IMABLOCKSIZE; // number of output bytes per block

        final short numChannels = 1;

        final short bitsPerSample = 4;

        final short bitsPerBlock = (short) (blocksize * 8); // 8 bits per byte

        // Worked numbers: 256 bytes make 2048 bits, and removing the 32-bit block header leaves
        // 2016 bits. That is 504 four-bit codes, plus the uncompressed first sample, giving 505
        // samples per block.
        final short samplesPerBlock = (short) (((bitsPerBlock - 4 * 8 * numChannels) / (bitsPerSample * numChannels)) + 1);

        // For example, 16000 Hz gives 16000 * 256 / 505 = 8110 bytes per second after integer
        // division.
        final int bytesPerSecond = (samplingrate * blockAlign) / samplesPerBlock;

        // Rounds the sample count up to whole blocks: 1000 samples need (1000 + 504) / 505 = 2
        // blocks, so 512 data bytes, with the last block padded.
        long datasize =  (totallength + samplesPerBlock - 1) / samplesPerBlock * blockAlign;
        // The RIFF size counts everything after its own 8 bytes: the 60-byte header minus 8 is 52,
        // plus the data.
        final long totalsize = datasize + 4 + 8 + 8 + 20 + 12;
        {
            bb.put((byte) 'R');
            bb.put((byte) 'I');
            bb.put((byte) 'F');
            bb.put((byte) 'F');
        }
        bb.putInt((int) totalsize);
        {
            bb.put((byte) 'W');
            bb.put((byte) 'A');
            bb.put((byte) 'V');
            bb.put((byte) 'E');
        }
        {
            // The fmt chunk that follows is 20 bytes: the 16 bytes of common fields, then the
            // 2-byte extra size and the 2-byte samples-per-block value.
            bb.put((byte) 'f');
            bb.put((byte) 'm');
            bb.put((byte) 't');
            bb.put((byte) ' ');

        }
        // this is the size of the 'fmt' chunk.
        // WAV files that use the PCMWAVEFORMAT structure specify 16 bytes.
        // WAV files that use the WAVFORMATEX structure specify 18 bytes.
        // WAV files that use the WAVFORMATEXTENSIBLE structure specify 40 bytes.
        bb.putInt(20);
        {
            //  FOR IMA ADPCM
            final short audioFormat = 17;
            bb.putShort(audioFormat);
        }
        bb.putShort(numChannels);
        bb.putInt(samplingrate);
        bb.putInt(bytesPerSecond);
        bb.putShort(blockAlign);
        bb.putShort(bitsPerSample);
        bb.putShort((short) 2);  // size of the extra format bytes
        bb.putShort(samplesPerBlock);

        {
            bb.put((byte) 'f');
            bb.put((byte) 'a');
            bb.put((byte) 'c');
            bb.put((byte) 't');
        }
        // The fact chunk stores the real sample count, because the data size covers padded whole
        // blocks.
        bb.putInt(4); // SUBCHUNK2SIZE
        int numsamples = Long.valueOf(totallength).intValue();
        bb.putInt(numsamples);

        {
            bb.put((byte) 'd');
            bb.put((byte) 'a');
            bb.put((byte) 't');
            bb.put((byte) 'a');
        }
        bb.putInt((int) datasize);
        // The header goes out before any audio, with every size computed up front from
        // totallength.
        stream.write(buffer);

        long offset = 0;
        // Starts at 0 and carries across blocks, so each block header stores the index in effect
        // at that block's start.
        byte step_index = 0;
        // With totallength 0 the loop runs once, computes a zero block size and writes no block,
        // leaving only the header. After the last block the inner loop keeps running, but every
        // later block size is zero, so nothing more is read or written.
        do {

            for (int i = 0; i < EXPORTPACKETSPERSTEP; i++) {

                long blockmaxsize = samplesPerBlock;
                long localblocksize;
                // The last block takes only the remaining samples; for example, 1000 samples leave
                // 495 for the second block.
                if (offset + blockmaxsize >= totallength) {
                    localblocksize = totallength - offset;
                } else {
                    localblocksize = blockmaxsize;
                }

                if (localblocksize > 0) {
                    // load
                    final short[] data = loadRawAudio(offset, localblocksize, dictation);
                    final byte[] packet = new byte[blockAlign];
                    final ByteBuffer buf = ByteBuffer.wrap(packet);
                    buf.order(ByteOrder.LITTLE_ENDIAN);
                    // Block header: the first sample as a raw 16-bit value, then the step index,
                    // then a zero byte, so the codes start at byte 4.
                    buf.putShort(data[0]);  // first value is first sample. write it uncompressed
                    buf.put(step_index);    // then the step size index first
                    buf.put((byte) 0);

                    int sp = 0;
                    int sb = 0;
                    int step, diff;
                    int vpdiff;
                    int temp;
                    int index, bit;
                    int predsample = data[sp++];
                    boolean hasHalfByte = false;
                    // ******************
                    // run through samples - for all the compressed ones
                    // ******************

                    for (int sample = 1; sample < samplesPerBlock; sample++) {
                        short new_sample = 0;
                        if (sample < localblocksize) {
                            new_sample = data[sp++];
                        }

                        // The predictor starts at the block's first sample and follows the value a
                        // decoder rebuilds, so each code is measured against that reconstruction.
                        diff = new_sample - predsample;
                        index = step_index;


                        int enc_nibble = 0;
                        step = ima_step_size[index];
                        // Worked example with step 7 and diff 10. Since 10 >= 7, bit 4 is set,
                        // leaving 3 and making vpdiff 0 + 7. At step 3, bit 2 is set, leaving 0
                        // and making vpdiff 10. At step 1 nothing is set. The code is 6, the
                        // prediction moves by 10 and the index rises by 4.
                        vpdiff = step >> 3;
                        if (diff < 0) {
                            enc_nibble = 8;
                            diff = -diff;
                        }
                        bit = 4;
                        while (bit > 0) {
                            if (diff >= step) {
                                enc_nibble |= bit;
                                diff -= step;
                                vpdiff += step;
                            }
                            step >>= 1;
                            bit >>= 1;
                        }
                        if ((enc_nibble & 8) > 0) {
                            predsample -= vpdiff;
                        } else {
                            predsample += vpdiff;
                        }

                        // The rebuilt sample is clamped to the signed 16-bit range.
                        if (predsample > Short.MAX_VALUE) {
                            predsample = Short.MAX_VALUE;
                        }
                        if (predsample < Short.MIN_VALUE) {
                            predsample = Short.MIN_VALUE;
                        }

                        index = step_index;
                        temp = enc_nibble & 7;
                        index += ima_indx_adjust[temp];
                        if (index < 0) {
                            index = 0;
                        }
                        if (index > 88) {
                            index = 88;
                        }
                        step_index = (byte) index;

                        // Two codes share a byte, the earlier one in the low nibble, and 504 codes
                        // fill bytes 4 to 255 exactly. Each packet is new and zeroed, so OR-ing
                        // the nibbles in is enough.
                        if (hasHalfByte) {
                            //High part
                            packet[sb + 4] |= (enc_nibble << 4);
                            sb++;
                            hasHalfByte = false;
                        } else {
                            //Low part
                            packet[sb + 4] |= enc_nibble;
                            hasHalfByte = true;
                        }
                    }//for
                    // buffer is full - write it out
                    stream.write(packet);
                    offset += localblocksize;
                    // The long division truncates before rounding; for example, 505 of 1000
                    // samples reports 50500 / 1000 = 50 percent.
                    int percentage = Math.round((100 * offset) / totallength);
                    updateProgress(percentage);
                }
            }

        } while (offset < totallength && !isCanceled());
        stream.close();
    }

    @Override
    protected boolean startWorker(File wavFile, Dictation dictation, Profile profile) throws IOException {
        String fileName = wavFile.getAbsolutePath();
        long lengthInFrames = dictation.getCurrentLength();
        try {
            writeFile(lengthInFrames, dictation.getSamplingrate(), fileName, dictation);
        } catch (Exception exception) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            exception.printStackTrace(pw);
            pw.flush();
            String stackTrace = sw.toString();
            throw new DictamusHandleException(exception.getMessage() + "\n" + stackTrace);
        }
        return true;
    }

    @Override
    protected void finishWorker(Dictation dictation, File wavFile) {
        //nothing to do
    }

}
