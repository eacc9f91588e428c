/*
 * Writes a dictation's samples to a file as mono 16-bit PCM WAV. It first writes a 44-byte RIFF
 * header built from the sample rate and current length, then the samples in little-endian slices
 * of up to 5000. It reports progress after each slice and stops early when canceled. Header
 * integers go through intToByteArray, which puts the least significant byte first.
 */
package com.zenveno.dictation.sharing.audioexporter;

import android.content.Context;

import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.model.DictationManager;
import com.zenveno.dictation.sharing.Profile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.LinkedList;

public class WavExporter extends AbstractAudioExporter {

    public WavExporter(Context context, int audioProcessingMenuIndex) {
        super(context, audioProcessingMenuIndex);
    }

    /**
     * Offset and length count samples, not bytes, since each returned short becomes two output
     * bytes.
     */
    private short[] loadRawAudio(long offset, long length, Dictation dictation) throws IOException {
        return DictationManager.loadRawAudio(offset, length, dictation);
    }

    @Override
    protected boolean startWorker(File destinationFile, Dictation dictation, Profile profile) throws IOException {
        OutputStream os = new BufferedOutputStream(new FileOutputStream(destinationFile));
        int BUFFERSIZE = 5000;
        DataOutputStream output = new DataOutputStream(new BufferedOutputStream(os));
        int sRate = dictation.getSamplingrate();
        // Data size in bytes, two per sample. For example, 12000 samples give 24000, so the RIFF
        // size below is 24036: the 36 covers "WAVE", the 24-byte fmt chunk and the data chunk's
        // own 8-byte header.
        int overallSize = dictation.getCurrentLength() * 2;
        // Write file header
        output.writeBytes("RIFF");
        output.write(intToByteArray(36 + overallSize), 0, 4);

        output.writeBytes("WAVE");
        output.writeBytes("fmt ");
        output.write(intToByteArray(16), 0, 4);          // Sub-chunk size, 16 byte for PCM
        // Two-byte fields write only the first two bytes of the little-endian array, so 1 becomes
        // 01 00.
        output.write(intToByteArray(1), 0, 2);      // AudioFormat, 1 for PCM
        output.write(intToByteArray(1), 0, 2);           // Number of channels, 1 for mono
        output.write(intToByteArray(sRate), 0, 4);  // Sampling rate
        output.write(intToByteArray(sRate * 2), 0, 4);   // Byte rate
        output.write(intToByteArray(2), 0, 2);      //Block align -> numChannels*radix
        output.write(intToByteArray(16), 0, 2);          // Bits per sample
        output.writeBytes("data");
        output.write(intToByteArray(overallSize), 0, 4); // overallSize
        long position = 0;
        long slice = 0;

        do {
            // Takes full slices until fewer than 5000 samples remain, then the remainder. With
            // 12000 samples the slices are 5000, 5000, 2000, then 0, which ends the loop.
            slice = position + BUFFERSIZE >= dictation.getCurrentLength() ? dictation.getCurrentLength() - position : BUFFERSIZE;
            if (slice > 0) {
                ByteBuffer buffer = ByteBuffer.allocate(Long.valueOf(slice).intValue() * 2).order(ByteOrder.LITTLE_ENDIAN);
                short[] data = loadRawAudio(position, slice, dictation);
                for (short d : data) {
                    buffer.putShort(d);
                }
                output.write(buffer.array());
            }
            position += slice;
            // Guards the division for an empty dictation, where the first slice is 0 and only the
            // header is written. With 12000 samples, progress reads 41, 83, 100, then 100 again on
            // the final empty pass.
            if (dictation.getCurrentLength() > 0) {
                int progress = Long.valueOf((100 * position) / dictation.getCurrentLength()).intValue();
                updateProgress(progress);
            }
        } while (slice > 0 && isCanceled() == false);
        output.flush();
        output.close();
        os.close();
        return true;
    }

    // Convert an int to a byte array for writing 32 bit int-values to wave file header
    private byte[] intToByteArray(int i) {
        byte[] b = new byte[4];
        b[0] = (byte) (i & 0x00FF);
        b[1] = (byte) ((i >> 8) & 0x000000FF);
        b[2] = (byte) ((i >> 16) & 0x000000FF);
        b[3] = (byte) ((i >> 24) & 0x000000FF);
        return b;
    }


    private void addAudioFile(Dictation dict, LinkedList<FileChannel> destination) {
        // The new file's index equals the number of channels already open, so successive calls use
        // 0, 1, 2. Mode "rwd" writes content synchronously, and any IOException is rethrown
        // unchecked.
        File file = dict.getAudioFileForIndex(destination.size());
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            destination.add(new RandomAccessFile(file, "rwd").getChannel());
            dict.setFilecount(destination.size());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void finishWorker(Dictation dictation, File destinationFile) {

    }
}
