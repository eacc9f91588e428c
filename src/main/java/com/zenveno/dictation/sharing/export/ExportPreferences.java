/*
 * PATH is the name part of the export profile's destination key.
 */
package com.zenveno.dictation.sharing.export;

public enum ExportPreferences {
    PATH;
}
