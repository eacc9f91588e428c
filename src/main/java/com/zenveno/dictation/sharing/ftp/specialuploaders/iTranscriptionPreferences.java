/*
 * Nine setting names, with INITIALS ahead of the FTP connection fields.
 */
package com.zenveno.dictation.sharing.ftp.specialuploaders;

public enum iTranscriptionPreferences {
	INITIALS, HOST, PORT, PATH, USERNAME, PASSWORD, SSL, PASSIVE, IMPLICITSSL
}
