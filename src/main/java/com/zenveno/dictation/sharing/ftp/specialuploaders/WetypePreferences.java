/*
 * Setting names for stored preference keys, the same eight as VivaTranscriptionPreferences.
 */
package com.zenveno.dictation.sharing.ftp.specialuploaders;

public enum WetypePreferences {

	HOST,
	PORT,
	PATH,
	USERNAME,
	PASSWORD,
	SSL,
	PASSIVE,
	IMPLICITSSL,
}
