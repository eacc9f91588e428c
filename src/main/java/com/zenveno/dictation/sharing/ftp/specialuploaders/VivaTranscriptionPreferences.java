/*
 * Setting names stored per profile; delete removes each one's key.
 */
package com.zenveno.dictation.sharing.ftp.specialuploaders;

public enum VivaTranscriptionPreferences {

	HOST,
	PORT,
	PATH,
	USERNAME,
	PASSWORD,
	SSL,
	PASSIVE,
	IMPLICITSSL,
}
