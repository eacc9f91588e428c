/*
 * Setting names for Voicepath profile keys, including author and three extra fields.
 */
package com.zenveno.dictation.sharing.webdav.specialuploaders;

public enum VoicepathPreferences  {
	HOST, PORT, PATH, USERNAME, PASSWORD, SSL, SSLUNTRUSTED,
	AuthorId, AuthorName, FIELD4, FIELD5, FIELD6
}
