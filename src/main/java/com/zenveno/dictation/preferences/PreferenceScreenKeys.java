/*
 * Keys whose string form adds a "show" prefix to the constant name, so HOST prints as "showHOST".
 */
package com.zenveno.dictation.preferences;

public enum PreferenceScreenKeys {
    HOST,
    PORT,
    PATH,
    SSL,
    IMPLICITSSL,
    VERIFYSSL,
    ENCRYPTION,
    AUDIOEXPORTER,
    EXPORTNAME,
    COMPANION;

    @Override
    public String toString()
    {
        return "show"+name();
    }
}
