/*
 * Presents a list of raw AAC frames as a track that the mp4parser builder can write into an MP4
 * file. The constructor maps the sampling rate to its AAC frequency index and wraps each frame as
 * one sample lasting 1024 ticks of a timescale equal to the sampling rate. It also estimates peak
 * and average bit rates and builds the mp4a sample entry with its ES descriptor. The getters
 * return what the constructor prepared, and the track supplies no tables beyond sample
 * description, timing and samples.
 */
package com.zenveno.dictation.sharing.audioexporter;

import android.util.SparseIntArray;

import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.CompositionTimeToSample;
import com.coremedia.iso.boxes.SampleDependencyTypeBox;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.SoundMediaHeaderBox;
import com.coremedia.iso.boxes.SubSampleInformationBox;
import com.coremedia.iso.boxes.TimeToSampleBox;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.boxes.mp4.ESDescriptorBox;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.AudioSpecificConfig;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.DecoderConfigDescriptor;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.ESDescriptor;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.SLConfigDescriptor;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * AAC Track.
 */
public class RawAACTrack extends AbstractTrack {
    /**
     * Maps a sampling rate to its AAC sampling frequency index; the constructor rejects rates not
     * listed here.
     */
    private static SparseIntArray samplingFrequencyIndexMap = new SparseIntArray();
    TrackMetaData trackMetaData = new TrackMetaData();
    SampleDescriptionBox sampleDescriptionBox;


    private String lang = "und";
    private List<ByteBuffer> samples;

    /**
     * One timing entry per frame, each with count 1 and delta 1024.
     */
    List<TimeToSampleBox.Entry> stts;

    static {
        samplingFrequencyIndexMap.put(96000, 0);
        samplingFrequencyIndexMap.put(88200, 1);
        samplingFrequencyIndexMap.put(64000, 2);
        samplingFrequencyIndexMap.put(48000, 3);
        samplingFrequencyIndexMap.put(44100, 4);
        samplingFrequencyIndexMap.put(32000, 5);
        samplingFrequencyIndexMap.put(24000, 6);
        samplingFrequencyIndexMap.put(22050, 7);
        samplingFrequencyIndexMap.put(16000, 8);
        samplingFrequencyIndexMap.put(12000, 9);
        samplingFrequencyIndexMap.put(11025, 10);
        samplingFrequencyIndexMap.put(8000, 11);
    }

    long maxBitRate;
    long avgBitRate;
    int bufferSizeDB;

    public RawAACTrack(List<byte[]> frames, int samplingrate) throws IOException {

        // A rate missing from the map yields -1 and throws; for example, 20000 Hz is rejected,
        // while 16000 Hz gives index 8.
        int samplingFrequencyIndex = samplingFrequencyIndexMap.get(samplingrate, -1);
        if (samplingFrequencyIndex < 0) {
            throw new RuntimeException("Invalid sample rate for M4A export");
        }

        stts = new LinkedList<>();
        samples = new LinkedList<>();
        // Traverse all of the frame
        for (byte[] frameOut : frames) {
            samples.add(ByteBuffer.wrap(frameOut));
            // The delta is in units of the timescale set below, the sampling rate, so at 16000 Hz
            // each frame lasts 1024 / 16000 = 0.064 s.
            stts.add(new TimeToSampleBox.Entry(1, 1024)); // 1024 samples per frame
        }

        //--------------------MP4A info--------
        int bitsPerByte = 8;
        // Frames per second; for example, 16000 / 1024 = 15.625.
        double frameRate = samplingrate / 1024.0; // how many frames per second


        // Duration from the frame count: 100 frames at 15.625 per second is 6.4 s, and with no
        // frames this is 0.
        double seconds = samples.size() / frameRate; // seconds; how long the file is in seconds
        long size = 0;
        LinkedList<Integer> window = new LinkedList<>();

        for (Iterator<ByteBuffer> iterator = samples.iterator(); iterator.hasNext(); ) {
            ByteBuffer frameBuffer = iterator.next();
            int frameSize = frameBuffer.remaining();
            size += frameSize;   // size is incremented by the current frameSize
            window.add(frameSize);
            // Comparing an int size with the fractional frame rate keeps the window at its whole
            // part, which is 15 frames at 16000 Hz.
            while (window.size() > frameRate) { // while the windows size is greater than the frameRate
                // that means there are more than frameRate packets in the windows
                window.pop(); // remove the oldest packet from the window
            }
            // Only a full window counts, so with fewer frames than the whole frame rate maxBitRate
            // stays 0.
            if (window.size() == (int) frameRate) {
                int windowsSum = 0; // the sum of each frame in window
                for (Iterator<Integer> iter = window.iterator(); iter.hasNext(); ) {
                    Integer i = iter.next();
                    windowsSum += i;
                }
                // Mean bits per frame times frames per second: a window of 15 frames totalling
                // 6000 bytes gives 6000 * 8 / 15 * 15.625 = 50000 bits per second.
                double currentBitRate = (windowsSum * bitsPerByte * 1d / window.size()) * frameRate;
                if (currentBitRate > maxBitRate) {
                    maxBitRate = (int) currentBitRate;
                }
            }
        }
        // Total bits over the duration: 40000 bytes in 6.4 s gives 50000. With no frames, 0 / 0.0
        // yields NaN, which the int cast turns into 0.
        avgBitRate = (int) ((size * 8) / seconds); // force the avgBitRate to be Int
        //--------------------/MP4A info--------

        // Build section for adding this track to the playlist
        bufferSizeDB = 1536;
        // The sample entry declares mono 16-bit audio at the sampling rate and carries the esds
        // box that describes the AAC stream.
        sampleDescriptionBox = new SampleDescriptionBox();
        AudioSampleEntry audioSampleEntry = new AudioSampleEntry("mp4a");
        audioSampleEntry.setChannelCount(1);
        audioSampleEntry.setSampleRate(samplingrate);
        audioSampleEntry.setDataReferenceIndex(1);
        audioSampleEntry.setSampleSize(16);

        ESDescriptorBox esds = new ESDescriptorBox();
        ESDescriptor descriptor = new ESDescriptor();
        descriptor.setEsId(0);
        SLConfigDescriptor slConfigDescriptor = new SLConfigDescriptor();
        slConfigDescriptor.setPredefined(2);
        descriptor.setSlConfigDescriptor(slConfigDescriptor);
        DecoderConfigDescriptor decoderConfigDescriptor = new DecoderConfigDescriptor();
        decoderConfigDescriptor.setObjectTypeIndication(0x40 /*Audio ISO/IEC 14496-3*/);
        decoderConfigDescriptor.setStreamType(5 /*Audio*/);
        decoderConfigDescriptor.setBufferSizeDB(bufferSizeDB);
        decoderConfigDescriptor.setMaxBitRate(maxBitRate);
        decoderConfigDescriptor.setAvgBitRate(avgBitRate);
        AudioSpecificConfig audioSpecificConfig = new AudioSpecificConfig();
        // Object type 2 is AAC Low Complexity, matching the profile the encoder was configured
        // with, and channel configuration 1 is mono.
        audioSpecificConfig.setAudioObjectType(2);
        audioSpecificConfig.setSamplingFrequencyIndex(samplingFrequencyIndex);
        audioSpecificConfig.setChannelConfiguration(1);
        decoderConfigDescriptor.setAudioSpecificInfo(audioSpecificConfig);
        descriptor.setDecoderConfigDescriptor(decoderConfigDescriptor);
        // The descriptor is serialized after all its parts are set, and those bytes become the
        // esds box content.
        ByteBuffer data = descriptor.serialize();
        esds.setData(data);
        audioSampleEntry.addBox(esds);
        sampleDescriptionBox.addBox(audioSampleEntry);


        trackMetaData.setCreationTime(new Date());
        trackMetaData.setModificationTime(new Date());
        trackMetaData.setLanguage(lang);
        // The timescale equals the sampling rate, so the 1024 deltas count audio samples.
        trackMetaData.setTimescale(samplingrate);

    }

    @Override
    public SampleDescriptionBox getSampleDescriptionBox() {
        return sampleDescriptionBox;
    }

    @Override
    public List<TimeToSampleBox.Entry> getDecodingTimeEntries() {
        return stts;
    }

    /**
     * This track supplies no dependency, composition offset, sync sample or subsample tables, so
     * these getters return null.
     */
    @Override
    public List<SampleDependencyTypeBox.Entry> getSampleDependencies() {
        return null;
    }


    @Override
    public TrackMetaData getTrackMetaData() {
        return trackMetaData;
    }

    @Override
    public String getHandler() {
        // Handler type for a sound track.
        return "soun";
    }

    @Override
    public List<ByteBuffer> getSamples() {
        return samples;
    }

    @Override
    public Box getMediaHeaderBox() {
        // A new sound media header is made on each call.
        return new SoundMediaHeaderBox();
    }

    @Override
    public List<CompositionTimeToSample.Entry> getCompositionTimeEntries() {
        return null;
    }

    @Override
    public long[] getSyncSamples() {
        return null;
    }


    @Override
    public SubSampleInformationBox getSubsampleInformationBox() {
        return null;
    }
}
