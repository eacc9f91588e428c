/*
 * Lists the selectable export formats, each with a display name, the file extension of the result
 * and a required API level. WAV and IMA4 both produce .wav files, and MP4 produces .m4a.
 */
package com.zenveno.dictation.sharing.audioexporter;

public enum AudioExporters {
    WAV("WAVE", "wav", 1),
    IMA4("IMA4", "wav", 1),
    MP4("MP4", "m4a", 16);

    String name;
    String suffix;
    int apiLevel;


    AudioExporters(String name, String suffix, int apiLevel) {
        this.name = name;
        this.suffix = suffix;
        this.apiLevel = apiLevel;
    }

    public String getName() {
        return name;
    }

    public String getFileExtension() {
        return this.suffix;
    }

    public int getRequiredApiLevel() {
        return this.apiLevel;
    }

}
