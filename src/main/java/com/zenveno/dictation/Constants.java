/*
 * Central store of app-wide constants read by name from the sharing, presenter, worker and
 * licensing code, plus one mutable static context. Nothing here computes a value, so changing a
 * key string changes what every sender and reader must agree on.
 */
package com.zenveno.dictation;

import android.content.Context;

/**
 * Values shared across the app: the sharing broadcast action, the support address, the extra keys
 * of a presenter's result, worker priorities and the licensing salt.
 */
public class Constants {

    /**
     * Action of every sharing progress, finish, cancel and failure broadcast.
     */
    public static final String SHARING_BROADCAST = "com.zenveno.dictation.SHARING_BROADCAST";

    /**
     * Recipients for support e-mails (Intent.EXTRA_EMAIL).
     */
    public static final String[] SUPPORTMAIL = new String[] { "support@example.com" };

    /**
     * Intent extra keys under which a presenter reports that it was handled and the values it
     * collected.
     */
    public static final String presenterIntentHandled = "com.zenveno.dictation.presenterIntentHandled";
    public static final String presenterIntentValues = "com.zenveno.dictation.presenterIntentValues";

    /**
     * Worker priorities; workers sort lowest first, so workers that need the user (e-mail, share
     * via app) come before background uploads.
     */
    public static final Integer USER_INTERACTION_PRIORITY = 0;
    /**
     * Only the relative order counts: a worker given a value between 0 and 10 would run after the
     * user-facing workers and before the background uploads.
     */
    public static final Integer BACKGROUND_PRIORITY = 10;

    /**
     * Set by DictationsActivity when it is created.
     */
    public static Context CONTEXT;

    /**
     * Salt for the licensing response obfuscator.
     */
    public static final byte[] salt = new byte[] { 37, -81, 12, 94, -3, 58, -120, 7, 66, -45, 101, 19, -72, 33, -9, 88, 4, -110, 52, 71 };
}
