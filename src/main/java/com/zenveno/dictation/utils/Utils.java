/*
 * Static helpers used across the app: a storage directory with an internal fallback, a free-build
 * check by package name, an emulator guess from build properties, and error display that suits the
 * kind of context.
 */
package com.zenveno.dictation.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.Toast;

import com.zenveno.dictation.R;

import java.io.File;

public class Utils {

    /**
     * The app's external files directory (of the given type, null for its root). Falls back to
     * the internal files directory when no external storage is available, so it never returns
     * null.
     */
    public static File getExternalFilesDir(Context context, String type) {
        File dir = context.getExternalFilesDir(type);
        if (dir == null) {
            // Without a type the internal files root is used; with one, a subdirectory of that
            // name, so type "Music" gives files/Music.
            dir = (type == null) ? context.getFilesDir() : new File(context.getFilesDir(), type);
            // Creates the fallback directory if needed; an existing one is left as it is.
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * True for the free build, whose limits (number of dictations, recording length) apply.
     */
    public static boolean isFreeVersion(Context context) {
        // Compared ignoring case with the free package name; every other package counts as the
        // full build.
        return context.getPackageName().equalsIgnoreCase("com.zenveno.dictation.free");
    }

    /**
     * Guesses from the build properties whether the app runs in an Android emulator.
     */
    public static boolean isEmulator() {
        // A match on any one of these checks is enough.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT)
                || Build.PRODUCT.contains("sdk");
    }

    /**
     * Shows an error with an OK button when the context is an Activity; any other context (a
     * service or the application) gets a Toast, since a plain dialog needs an activity window.
     */
    public static void showErrorDialog(String title, String msg, Context context) {
        if (context instanceof Activity) {
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else {
            // Title and message are joined into one long toast, for example "Upload failed:
            // timeout".
            Toast.makeText(context, title + ": " + msg, Toast.LENGTH_LONG).show();
        }
    }
}
