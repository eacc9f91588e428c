/*
 * Global static slots for the version and device id, read wherever needed after startup.
 */
package com.zenveno.dictation;

/**
 * Version name and Android id, filled in by DictationsActivity on start.
 */
public class ApplicationInfoHolder {
    public static String version;
    public static String android_id;
}
