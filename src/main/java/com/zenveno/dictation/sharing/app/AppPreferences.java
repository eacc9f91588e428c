package com.zenveno.dictation.sharing.app;

/**
 * Key suffixes under which AppProfile stores the chosen app's package (INTENT) and activity name
 * (INTENTNAME).
 */
public enum AppPreferences {
	INTENT,
	INTENTNAME
}
