/*
 * Encodes a dictation to AAC with the platform MediaCodec encoder and stores the frames in an MP4
 * container through RawAACTrack and the mp4parser builder. writeFile first checks that some
 * encoder supports the AAC type. It then alternates between feeding raw 16-bit samples, read
 * through DictationManager, into free input buffers and collecting encoded output, until end of
 * stream comes back or the export is cancelled. Encoded frames stay in memory until the end, and a
 * cancelled run writes nothing to the target file. startWorker wraps all failures, and
 * finishWorker does nothing.
 */
package com.zenveno.dictation.sharing.audioexporter;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import com.coremedia.iso.IsoFile;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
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
import java.util.ArrayList;
import java.util.List;

public class M4AExporter extends AbstractAudioExporter {

    private static final String CODECTYPE = "audio/mp4a-latm";
    /**
     * 128 * 1024 = 131072 bits per second requested from the encoder.
     */
    private static final int BITRATE = 128 * 1024;

    public M4AExporter(Context context, int id) {
        super(context, id);
    }

    private short[] loadRawAudio(long position, long blockmaxsize, Dictation dictation) throws IOException {
        return DictationManager.loadRawAudio(position, blockmaxsize, dictation);
    }

    private void writeFile(long totallength, int samplingrate, String targetfile, Dictation dictation) throws IOException {
        boolean codecAvailable = false;
        int numCodecs = MediaCodecList.getCodecCount();
        // The scan only sets a flag and does not keep the matching codec; createEncoderByType
        // picks the encoder itself.
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                if (type.equals(CODECTYPE)) {
                    codecAvailable = true;
                }
            }
        }

        if (!codecAvailable) {
            throw new RuntimeException("AAC encoder not available");
        }
        MediaCodec codec = MediaCodec.createEncoderByType(CODECTYPE);
        // One channel at the dictation's sampling rate with the AAC Low Complexity profile, which
        // RawAACTrack also declares in its decoder config.
        MediaFormat format = MediaFormat.createAudioFormat(CODECTYPE, samplingrate, 1);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);

        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();

        // The buffer arrays are fetched once; the output array is fetched again when the codec
        // reports that its buffers changed.
        ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
        ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();

        List<byte[]> encodedData = new ArrayList<>();
        // With nothing to encode no input is queued, so no end of stream would come back.
        boolean sawOutputEOS = totallength == 0;
        long position = 0;
        // Samples still to be queued, while position is where the next read starts.
        long localtotallength = totallength;
        while (!sawOutputEOS && !isCanceled()) {
            if (localtotallength > 0) {
                // A timeout of 0 polls without waiting, so each pass of the loop both tries to
                // feed and tries to drain.
                int inputBufferIndex = codec.dequeueInputBuffer(0);
                if (inputBufferIndex >= 0) {
                    // Capacity in bytes halved gives the count of 16-bit samples. For example, an
                    // 8192-byte buffer takes 4096 samples; if only 3000 remain, the block is cut
                    // to 3000, 6000 bytes are queued and the block is marked end of stream.
                    long samplesize = codecInputBuffers[inputBufferIndex].capacity() / 2;
                    boolean isLastBlock = false;
                    if (samplesize >= localtotallength) {
                        isLastBlock = true;
                        samplesize = localtotallength;
                    }
                    short[] buffer = loadRawAudio(position, samplesize, dictation);
                    // clear resets the position, so the samples land at offset 0, matching the
                    // offset passed to queueInputBuffer.
                    codecInputBuffers[inputBufferIndex].clear();
                    codecInputBuffers[inputBufferIndex].asShortBuffer().put(buffer);
                    codec.queueInputBuffer(inputBufferIndex, 0, Long.valueOf(2 * samplesize).intValue(), 0,
                            isLastBlock ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    position += samplesize;
                    localtotallength -= samplesize;
                    // Capped at 99, so 100 is sent only after the MP4 file is written.
                    int percentage = Math.min(99, Math.round((100 * position) / totallength));
                    updateProgress(percentage);
                } else if (inputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    throw new RuntimeException("Unknown result from dequeueInputBuffer: " + inputBufferIndex);
                }
            }

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Draining happens on every pass, including after all input is queued, until the
            // end-of-stream buffer arrives.
            int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            if (outputBufferIndex >= 0) {
                // Each output buffer is kept as one encoded frame for RawAACTrack, except the
                // codec config and an empty buffer at end of stream, which hold no audio.
                byte[] outData = new byte[bufferInfo.size];
                codecOutputBuffers[outputBufferIndex].position(bufferInfo.offset);
                codecOutputBuffers[outputBufferIndex].get(outData, 0, bufferInfo.size);
                if (bufferInfo.size > 0 && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    encodedData.add(outData);
                }

                codec.releaseOutputBuffer(outputBufferIndex, false);
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                codecOutputBuffers = codec.getOutputBuffers();
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                //nothing to do
            } else if (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                throw new RuntimeException("Unknown result from dequeueOutputBuffer: " + outputBufferIndex);
            }
            // A fresh BufferInfo is made on each pass, so this flag can only be set when an output
            // buffer was dequeued above.
            sawOutputEOS = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        }

        codec.stop();
        codec.release();

        // On cancel the codec is still stopped and released, but no container is built and the
        // final progress is not sent.
        if (!isCanceled()) {
            RawAACTrack track = new RawAACTrack(encodedData, samplingrate);
            Movie movie = new Movie();
            movie.addTrack(track);
            // The builder lays out the track's frames and tables, and getBox then writes the whole
            // file through the channel.
            IsoFile isoFile = new DefaultMp4Builder().build(movie);
            FileOutputStream outFile = new FileOutputStream(targetfile);
            isoFile.getBox(outFile.getChannel());
            outFile.close();

            updateProgress(100);
        }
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
            throw new DictamusHandleException(stackTrace);
        }
        return true;
    }

    @Override
    protected void finishWorker(Dictation dictation, File wavFile) {
        //nothing to do
    }
}
