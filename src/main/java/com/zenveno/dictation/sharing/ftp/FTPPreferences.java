/*
 * Names of the per-profile FTP settings, each joined with a prefix and a profile uuid to form a
 * stored preference key.
 */
package com.zenveno.dictation.sharing.ftp;

public enum FTPPreferences
{
    HOST,
    PORT,
    PATH,
    USERNAME,
    PASSWORD,
    SSL,
    IMPLICITSSL,
    SSLVERIFY
}
