/*
 * Stand-in for androidx.core.content.ContextCompat (AndroidX Core), which is not served to this
 * build. This is a replacement written from the project's calls, not the library: it only passes
 * the calls on to the platform's own API-23+ / API-33+ methods.
 */
package androidx.core.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ContextCompat {

    /** Same value as Context.RECEIVER_NOT_EXPORTED: the receiver only gets this app's broadcasts. */
    public static final int RECEIVER_NOT_EXPORTED = Context.RECEIVER_NOT_EXPORTED;

    protected ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        // Flags go straight on, while AndroidX throws IllegalArgumentException unless exactly one
        // exported flag is set.
        return context.registerReceiver(receiver, filter, flags);
    }
}
