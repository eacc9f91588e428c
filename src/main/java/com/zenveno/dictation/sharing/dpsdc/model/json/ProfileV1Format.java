/*
 * Ties each V1 profile audio format name to an AudioExporters value fixed at enum creation and
 * read through getAudioExporter, for example mp4_aac to AudioExporters.MP4.
 */
package com.zenveno.dictation.sharing.dpsdc.model.json;

import com.zenveno.dictation.sharing.audioexporter.AudioExporters;

public enum ProfileV1Format {
    wav_lpcm(AudioExporters.WAV),
    wav_adpcm(AudioExporters.IMA4),
    mp4_aac(AudioExporters.MP4),
    aiff_lpcm(AudioExporters.WAV);

    private final AudioExporters audioExporter;
    ProfileV1Format(AudioExporters audioExporter) {
        this.audioExporter = audioExporter;
    }

    public AudioExporters getAudioExporter() {
        return audioExporter;
    }
}
