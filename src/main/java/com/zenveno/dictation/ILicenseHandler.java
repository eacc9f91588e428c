package com.zenveno.dictation;

/**
 * Each build picks an implementation. The free one is a no-op.
 */
public interface ILicenseHandler {
    /** Checks whether the license requirements have been met. Closes the app if not. */
    void handleLicense();
}
