/*
 * Picks the exporter implementation for a profile's chosen audio format and hands it the context
 * and id. A format with no branch here raises an error rather than returning null.
 */
package com.zenveno.dictation.sharing.audioexporter;

import android.content.Context;

import com.zenveno.dictation.core.exception.DictamusHandleException;
import com.zenveno.dictation.sharing.Profile;

public class AudioExporterFactory {

    public static AbstractAudioExporter getAudioExporter(Profile profile, Context context, int id) {
        if (profile.getAudioExporter().equals(AudioExporters.WAV)) {
            return new WavExporter(context, id);
        } else if (profile.getAudioExporter().equals(AudioExporters.IMA4)) {
            return new IMA4Exporter(context, id);
        } else if (profile.getAudioExporter().equals(AudioExporters.MP4)) {
            return new M4AExporter(context, id);
        }
        throw new DictamusHandleException("Undefined Audio Exporter. Please contact support");
    }
}
