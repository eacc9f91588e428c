/*
 * Key names whose per-profile entries DictateMeProfile.delete removes.
 */
package com.zenveno.dictation.sharing.sftp.specialuploaders;

public enum DictateMePreferences {
	HOST, PORT, PATH, USERNAME, PASSWORD
}
