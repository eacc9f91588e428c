/*
 * Copies each dictation's audio file into the device's shared storage and reports progress as a
 * percentage after every chunk of up to 1024 bytes. On API 29 and later it inserts an audio record
 * under the Music relative path through MediaStore and streams the file into it. On older versions
 * it copies the file into the profile's wave directory with plain file streams. Both branches
 * return a map from dictation to file and wrap any IOException in DictamusHandleException, so the
 * run ends at the first failure.
 */
package com.zenveno.dictation.sharing.export;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.zenveno.dictation.Constants;
import com.zenveno.dictation.core.exception.DictamusHandleException;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.SharingWorker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExportWorker extends SharingWorker {

    boolean uploadstarted = false;

    public ExportWorker(Profile profile, List<Dictation> dictations) {
        super(profile, dictations);
    }

    @Override
    public Map<Dictation, File> startWorker()  {
        // VERSION_CODES.P is API 28, so the MediaStore branch runs from API 29, where
        // RELATIVE_PATH is available.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
            return startWorkerApi29OrNewer();
        else
            return startWorkerTillApi28();
    }

    private Map<Dictation, File> startWorkerApi29OrNewer() {
        Map<Dictation, File> toReturn = new HashMap<>();
        for (Dictation dictation : dictations) {
            ContentValues values = new ContentValues();
            // On this branch the folder comes from RELATIVE_PATH, not from the profile's PATH
            // setting.
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, profile.getWaveFileName(dictation));
            values.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC);
            File f = dictation.getDictationFile(profile);
            ContentResolver resolver = context.getContentResolver();
            Uri uri = null;

            try {
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // insert returns null when no record is created; throwing here sends that case
                // through the same catch as a write failure.
                if (uri == null) {
                    throw new IOException("Failed to create new MediaStore record.");
                }

                // Both streams are closed by try-with-resources before the catch below deletes the
                // record.
                try (InputStream is = new FileInputStream(f);
                     OutputStream os = resolver.openOutputStream(uri)) {
                    byte[] buffer = new byte[1024];
                    long size = f.length();
                    int read;
                    long bytesread = 0;
                    while ((read = is.read(buffer)) > 0) {
                        os.write(buffer, 0, read);
                        bytesread += read;
                        // Example: for a 2048-byte file, two reads of 1024 bytes report 50 and
                        // then 100; an empty file ends the loop at once and reports nothing.
                        long progress = 100 * bytesread / size;
                        sendSharingProgress(Math.toIntExact(progress));
                    }
                }
                // The map holds the source file, not the new MediaStore entry.
                toReturn.put(dictation, f);
            } catch (IOException e) {
                // A record left half written is removed. One failure aborts the loop, and the
                // remaining dictations are not exported.
                if (uri != null) resolver.delete(uri, null, null);
                throw new DictamusHandleException(e.getMessage(), e,true);
            }

        }
        return toReturn;
    }

    private Map<Dictation, File> startWorkerTillApi28() {
        Map<Dictation, File> toReturn = new HashMap<>();
        for (Dictation dictation : dictations) {
            // FileOutputStream in copy replaces any existing file of this name in the wave
            // directory.
            File newFile = new File(profile.getWaveDir(), profile.getWaveFileName(dictation));
            File f = dictation.getDictationFile(profile);

            try {
                copy(f, newFile);
            } catch (IOException e) {
                throw new DictamusHandleException(e.getMessage(), e,true);
            }
            // On this branch the map holds the copy.
            toReturn.put(dictation, newFile);
        }
        return toReturn;
    }

    /**
     * Streams src into dst and closes dst before src; progress is computed as in the MediaStore
     * branch.
     */
    public void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                long size = src.length();
                int read;
                long bytesread = 0;
                while ((read = in.read(buf)) > 0) {
                    out.write(buf, 0, read);
                    bytesread += read;
                    long progress = 100 * bytesread / size;
                    sendSharingProgress(Math.toIntExact(progress));
                }
            }
        }
    }

    @Override
    public Integer getPriority() {
        // Export runs at background priority.
        return Constants.BACKGROUND_PRIORITY;
    }

    @Override
    public void testConfiguration(Profile profile) {

    }

    @Override
    public void cancelTest() {

    }

    @Override
    public void cancelSharing() {

    }

    public boolean isSuccess() {
        return false;
    }

    @Override
    public boolean needsNetwork() {
        // Export writes only to local storage, so no network is needed.
        return false;
    }

    @Override
    public void finish() {

    }
}
