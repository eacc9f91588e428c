/*
 * Setting names used to build and clear MyDocsOnlineProfile preference keys.
 */
package com.zenveno.dictation.sharing.webdav.specialuploaders;

public enum MyDocsOnlinePreferences  {
	HOST, PORT, PATH, USERNAME, PASSWORD, SSL, SSLUNTRUSTED
}
