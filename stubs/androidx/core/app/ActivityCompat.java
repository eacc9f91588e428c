/*
 * Stand-in for androidx.core.app.ActivityCompat (AndroidX Core), which is not served to this
 * build. This is a replacement written from the project's calls, not the library: it only passes
 * the calls on to the Activity's own API-23+ permission methods.
 */
package androidx.core.app;

import android.app.Activity;

import androidx.core.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

    protected ActivityCompat() {
    }

    /** The answer arrives in the activity's onRequestPermissionsResult, as with the platform call. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // AndroidX first rejects null or empty permission names; this stub does not.
        activity.requestPermissions(permissions, requestCode);
    }
}
