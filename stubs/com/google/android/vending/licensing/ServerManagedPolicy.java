/*
 * Stand-in for the Google Play Licensing library (LVL), which is not served to this build.
 * This is a replacement written from the project's calls, not the library, and there is no
 * licence server behind it: LicenseChecker.checkAccess always refuses.
 * This is its ServerManagedPolicy, the policy that would judge and cache the server's answers.
 * With no server it has nothing to judge and keeps nothing.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
