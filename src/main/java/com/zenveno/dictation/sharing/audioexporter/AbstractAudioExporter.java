/*
 * Base for the exporters that turn a dictation into an audio file for a sharing profile.
 * createWaveFile makes a uniquely named temporary file in the profile's wave directory, has the
 * subclass fill it through startWorker and then finishWorker, and renames the result onto the
 * dictation's file for that profile. Progress goes out as broadcasts. The cancel and active flags
 * are shared with whatever code drives an export, and subclasses poll isCanceled while they
 * encode.
 */
package com.zenveno.dictation.sharing.audioexporter;

import android.content.Context;
import android.content.Intent;

import com.zenveno.dictation.Constants;
import com.zenveno.dictation.R;
import com.zenveno.dictation.core.exception.DictamusHandleException;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.receivers.SharingEvent;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.SharingServiceCounter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

public abstract class AbstractAudioExporter {
    protected Context context;
    protected int id;
    /**
     * Set by cancel and read by the encoding loops and by createWaveFile; nothing in this class
     * resets it, so once cancelled an exporter instance stays cancelled.
     */
    private boolean cancel = false;
    private boolean active = false;

    public AbstractAudioExporter(Context context, int id) {
        this.context = context;
        this.id = id;
    }

    public void cancel() {
        this.cancel = true;
    }

    public boolean isCanceled() {
        return cancel;
    }

    /**
     * Each broadcast carries the event kind, the percentage and the current sharing service count,
     * so receivers can tell audio export progress apart from other sharing events.
     */
    protected void updateProgress(int progress) {
        Intent i = new Intent(Constants.SHARING_BROADCAST);
        i.putExtra(SharingEvent.EVENTKEY.name(), SharingEvent.AUDIOEXPORTPROGRESS.name());
        i.putExtra(SharingEvent.AUDIOEXPORTPROGRESS.name(), progress);
        i.putExtra(SharingEvent.SHARINGSERVICECOUNT.name(), SharingServiceCounter.counter);
        context.sendBroadcast(i, null);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Synchronized, so one instance runs one export at a time; active stays true for the whole
     * call and is cleared in finally even when an exception escapes.
     */
    public synchronized void createWaveFile(Dictation dictation, Profile profile) {
        this.active = true;
        File wavFile = new File(profile.getWaveDir(), UUID.randomUUID().toString() + ".tmp.wav");

        try {
            if (!wavFile.getParentFile().exists()) {
                wavFile.getParentFile().mkdirs();
            }
            // If the dictation file for this profile already exists it is reused: nothing is
            // encoded and the method returns quietly.
            if (!dictation.getDictationFile(profile, false).exists()) {
                //create only when not existing
                if (wavFile.exists()) {
                    wavFile.delete();
                }
                wavFile.createNewFile();
                boolean success = startWorker(wavFile, dictation, profile);
                finishWorker(dictation, wavFile);
                // Fails when the worker reports failure, or when it succeeded, was not cancelled
                // and the rename failed. A cancelled run that returned true skips the rename and
                // raises nothing.
                if ((success && !isCanceled() && !wavFile.renameTo(dictation.getDictationFile(profile, false))) || !success) {
                    // if encoding has been cancelled dont throw an exception
                    throw new DictamusHandleException(context.getString(R.string.erroraudio) + " " + dictation.getDescription() + " " + profile.getAudioExporter().getName());
                }

            }
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            // The partial temporary file is removed before the error is rethrown unchecked.
            wavFile.delete();
            throw new RuntimeException(e);
        } finally {
            this.active = false;
        }
    }

    protected abstract boolean startWorker(File wavFile, Dictation dictation, Profile profile) throws IOException;

    protected abstract void finishWorker(Dictation dictation, File wavFile);

}
