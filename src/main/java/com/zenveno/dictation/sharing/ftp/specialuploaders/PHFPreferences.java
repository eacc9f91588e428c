/*
 * Setting names that PHFProfile turns into keys; PHFID is the extra one.
 */
package com.zenveno.dictation.sharing.ftp.specialuploaders;

public enum PHFPreferences {
	HOST, PORT, PATH, USERNAME, PASSWORD, SSL, PASSIVE, IMPLICITSSL,PHFID
}
