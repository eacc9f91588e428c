/*
 * Names of one provider's settings: client reference, server, port, path and login.
 */
package com.zenveno.dictation.sharing.sftp.specialuploaders;

public enum TranscribeUKPreferences {
	CLIENTREF, HOST, PORT, PATH, USERNAME, PASSWORD
}
