/*
 * Lists the per-profile WebDAV settings. Each constant's name becomes the middle part of a stored
 * preference key.
 */
package com.zenveno.dictation.sharing.webdav;

/**
 * Webdav preferences are persistent information for the Webdav plugin for each <code>Profile</code>.
 */
public enum WebdavPreferences {
    HOST,
    PORT,
    PATH,
    USERNAME,
    PASSWORD,
    SSL,
    SSLUNTRUSTED
}
