/*
 * Setting names for a direct-send email profile; each becomes part of a preference key.
 */
package com.zenveno.dictation.sharing.emaildirect;

public enum EmailDirectPreferences
{
    SENDERNAME, SENDEREMAIL, ATTACHMENTPATH, TEXT, HOST, PORT, SSL, AUTHENTICATION, USER, PASSWORD;
}
