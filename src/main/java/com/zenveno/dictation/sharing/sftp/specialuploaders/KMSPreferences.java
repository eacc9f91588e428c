/*
 * Key names for a KMS profile's stored settings, including an email entry.
 */
package com.zenveno.dictation.sharing.sftp.specialuploaders;

public enum KMSPreferences {
	KMSEMAIL, HOST, PORT, PATH, USERNAME, PASSWORD
}
