/*
 * Meters playback in recorder tests: each short a write accepts comes out of a static budget that
 * allow raises, and accepted samples go to a static list that played copies and reset empties
 * between tests.
 */
package com.zenveno.dictation;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.List;

/**
 * The speaker for recorder tests: an AudioTrack whose stream writes are accepted as far as the
 * test lets frames through ({@link #allow}); with nothing let through a write waits briefly and
 * accepts none, as a full device buffer would. Accepted samples are kept in {@link #played}.
 */
@Implements(AudioTrack.class)
public class ShadowSpeaker extends ShadowAudioTrack {

    private static int budget;
    private static final List<Short> played = new ArrayList<>();

    /**
     * The budget counts shorts: after allow(100), a write of 256 takes 100 and the next write
     * finds 0.
     */
    public static synchronized void allow(int frames) {
        budget += frames;
        ShadowSpeaker.class.notifyAll();
    }

    public static synchronized short[] played() {
        short[] samples = new short[played.size()];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = played.get(i);
        }
        return samples;
    }

    public static synchronized void reset() {
        budget = 0;
        played.clear();
    }

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        synchronized (ShadowSpeaker.class) {
            // An empty budget means one wait of at most 10 ms; wait releases the class lock so
            // allow can run, and any budget it adds is taken at once, else the write accepts 0.
            if (budget == 0) {
                try {
                    ShadowSpeaker.class.wait(10);
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag set for the writing thread.
                    Thread.currentThread().interrupt();
                    return 0;
                }
            }
            int accepted = Math.min(budget, sizeInShorts);
            budget -= accepted;
            for (int i = 0; i < accepted; i++) {
                played.add(audioData[offsetInShorts + i]);
            }
            return accepted;
        }
    }
}
