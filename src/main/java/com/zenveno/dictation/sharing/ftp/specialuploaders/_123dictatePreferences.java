package com.zenveno.dictation.sharing.ftp.specialuploaders;

/**
 * The constant names form preference keys, for example "com.zenveno.dictation.plugin_HOST" + uuid.
 * Renaming one loses the stored values.
 */
public enum _123dictatePreferences {
	HOST, PORT, PATH, USERNAME, PASSWORD, SSL, PASSIVE, IMPLICITSSL
}
