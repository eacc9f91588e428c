package com.zenveno.dictation.sharing.sftp;

/**
 * Each name forms the key "com.zenveno.dictation.plugin_" + name + uuid. SFTPProfile.delete removes
 * one key per constant.
 */
public enum SFTPPreferences
{
	HOST,
    PORT,
    PATH,
    USERNAME,
    PASSWORD
}
