/*
 * Setting names used in stored keys, plus WOCID, the id used in file names.
 */
package com.zenveno.dictation.sharing.ftp.specialuploaders;

public enum WarwickshireOCPreferences {

	HOST,
	PORT,
	PATH,
	USERNAME,
	PASSWORD,
	SSL,
	PASSIVE,
	IMPLICITSSL,
	WOCID,
}
