/*
 * Eight setting names, the same constants as OTSPreferences and OutsecPreferences.
 */
package com.zenveno.dictation.sharing.ftp.specialuploaders;

public enum PreScribePreferences {
	HOST, PORT, PATH, USERNAME, PASSWORD, SSL, PASSIVE, IMPLICITSSL
}
