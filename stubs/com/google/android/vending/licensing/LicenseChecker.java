/*
 * Stand-in for the Google Play Licensing library (LVL), which is not served to this build.
 * This is a replacement written from the project's calls, not the library, and there is no
 * licence server behind it: LicenseChecker.checkAccess always refuses.
 * This is its LicenseChecker. It holds no key and asks no server; checkAccess answers at once,
 * on the calling thread, with dontAllow(NOT_LICENSED). There is no way to pass it.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

    /** The licence server's "not licensed" response code, 0x0231. */
    private static final int NOT_LICENSED = 0x0231;

    /**
     * Arguments are ignored; LVL's constructor rejects an undecodable public key with
     * IllegalArgumentException.
     */
    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(NOT_LICENSED);
    }
}
