/*
 * Stand-in for the Google Play Licensing library (LVL), which is not served to this build.
 * This is a replacement written from the project's calls, not the library, and there is no
 * licence server behind it: LicenseChecker.checkAccess always refuses.
 * This is its AESObfuscator, which the library uses to protect the cached server answer. Nothing
 * is cached here, so it keeps nothing.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {

    /**
     * LVL derives its key from these; here ignored.
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
