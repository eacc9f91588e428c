/*
 * Names forming SpeakWriteProfile's per-uuid preference keys; delete iterates them all.
 */
package com.zenveno.dictation.sharing.ftp.specialuploaders;

public enum SpeakWritePreferences {
	HOST, PORT, PATH, USERNAME, PASSWORD, SSL, PASSIVE, IMPLICITSSL;
}
