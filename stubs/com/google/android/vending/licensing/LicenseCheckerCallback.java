/*
 * Stand-in for the Google Play Licensing library (LVL), which is not served to this build.
 * This is a replacement written from the project's calls, not the library, and there is no
 * licence server behind it: LicenseChecker.checkAccess always refuses.
 * This is its LicenseCheckerCallback: the answer LicenseChecker.checkAccess delivers.
 */
package com.google.android.vending.licensing;

/**
 * Lacks LVL's ERROR_ code constants for applicationError.
 */
public interface LicenseCheckerCallback {

    /** The app is licensed. Never called by this stand-in. */
    void allow(int reason);

    /** The app is not licensed; reason is the server's response code. */
    void dontAllow(int reason);

    /** The check could not be made; errorCode tells why. Never called by this stand-in. */
    void applicationError(int errorCode);
}
