/*
 * Key names for this destination's settings, each joined with a prefix to form a preference key.
 */
package com.zenveno.dictation.sharing.specialuploaders.advoware;

public enum AdvowarePreferences {
	HOST, PORT, DATABASE, USER, PASSWORD, KANZLEI, DEVICEUUID
}
