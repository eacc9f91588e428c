/*
 * Keys for stored settings, each with a default value kept as a string. A null default marks keys
 * that have no fallback value. Numbers and booleans are also kept as strings, such as "11025" for
 * SAMPLERATE and "false" for SHARINGWLANONLY, so callers must parse them.
 */
package com.zenveno.dictation.preferences;

public enum PreferenceKeys {
    ADDPROFILE(null),
    SHAREDPROFILEDIVIDER(null),
    DONOTSHOWRATINGAGAIN(null),
    RATINGSHOWED(null),
    SHOWRATINGDIALOGTIMESTAMP(null),
    SUCCESSFULLUPLOADS(null),
    SCANNEDSAMPLERATES(null),
    ORDERNEWFIRST("true"),
    INITIALS(""),
    QUICKSHARINGUUID(""),
    EXPORTFILENAME("1"),
    SHARINGWLANONLY("false"),
    NAME(null),
    UUID(null),
    TYPE(null),
    PROFILESHAREDPREFERENCESKEY(null),
    ICONBASE64(""),
    COMPANION("false"),
    ENFORESECURECONNECTIONS("false"),
    DELETEAFTERSHARING("false"),
    VOICE_ACTIVATION("true"),
    GAIN_LEVEL("0"),
    SAMPLERATE("11025"),
    ANDROID_ID(null),
    ANDROID_VERSION(null),
    WARNINGSHOWED(null),
    AUDIOEXPORTER("IMA4"),
    ENCRYPTIONTYPE("NONE"),
    ENCRYPTIONPASSPHRASE(""),
    BARCODE(""),
    JSON("");

    String defaultValue;

    PreferenceKeys(String defaultValue)
    {
        this.defaultValue=defaultValue;
    }

    /**
     * May return null or an empty string; the two are distinct defaults and callers must handle
     * both.
     */
    public String getDefaultValue() {
        return defaultValue;
    }
}
