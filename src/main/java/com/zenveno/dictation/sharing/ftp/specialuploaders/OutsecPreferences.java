/*
 * Setting names that OutsecProfile joins with a prefix and uuid into keys.
 */
package com.zenveno.dictation.sharing.ftp.specialuploaders;

public enum OutsecPreferences {
	HOST, PORT, PATH, USERNAME, PASSWORD, SSL, PASSIVE, IMPLICITSSL
}
