/*
 * Key names whose per-profile entries IVanoProfile.delete removes.
 */
package com.zenveno.dictation.sharing.sftp.specialuploaders;

public enum IVanoPreferences {
	CLIENTREF, HOST, PORT, PATH, USERNAME, PASSWORD
}
