/*
 * Setting names in the same form as the other uploader enums in this package.
 */
package com.zenveno.dictation.sharing.ftp.specialuploaders;

public enum SynapsePreferences {
	HOST, PORT, PATH, USERNAME, PASSWORD, SSL, PASSIVE, IMPLICITSSL;
}
