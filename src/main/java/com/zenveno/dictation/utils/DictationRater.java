/*
 * Counts successful shares in the default shared preferences and shows a rating prompt once both a
 * share count and a time interval are reached. Each prompt resets the count and the timestamp. The
 * "rate" and "never" buttons set a flag that stops all further counting.
 */
package com.zenveno.dictation.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.zenveno.dictation.R;
import com.zenveno.dictation.preferences.PreferenceKeys;

/**
 * Asks the user to rate the app. Called after each successful share: counts it, and once enough
 * shares have succeeded and enough time has passed since counting started (or since the prompt
 * was last shown), shows the prompt. "Later" waits for the next interval and uploads; "rate" and
 * "never" end the prompts.
 */
public class DictationRater {

    /**
     * Both thresholds must hold at once: at least five counted shares and at least three days
     * since the stored timestamp.
     */
    private static final int UPLOADS_UNTIL_PROMPT = 5;
    private static final long DAYS_UNTIL_PROMPT = 3;
    /**
     * Every key is this prefix plus a PreferenceKeys name.
     */
    private static final String PREFIX = "com.zenveno.dictation.application_";

    public static void uploadSucceeded(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Once "rate" or "never" has set this flag, nothing more is counted.
        if (prefs.getBoolean(PREFIX + PreferenceKeys.DONOTSHOWRATINGAGAIN, false)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();

        // The count includes this share, so the first call stores 1.
        int uploads = prefs.getInt(PREFIX + PreferenceKeys.SUCCESSFULLUPLOADS, 0) + 1;
        editor.putInt(PREFIX + PreferenceKeys.SUCCESSFULLUPLOADS, uploads);

        long now = System.currentTimeMillis();
        long since = prefs.getLong(PREFIX + PreferenceKeys.SHOWRATINGDIALOGTIMESTAMP, 0);
        // A stored 0 means counting has not started. The first share starts the clock, so the
        // earliest prompt comes three days later.
        if (since == 0) {
            since = now;
            editor.putLong(PREFIX + PreferenceKeys.SHOWRATINGDIALOGTIMESTAMP, since);
        }

        // Three days is 3*24*60*60*1000 = 259,200,000 ms, computed in long because
        // DAYS_UNTIL_PROMPT is long. For example, a fifth share one day after the first shows
        // nothing. The first share after day three that brings the count to five or more shows the
        // prompt.
        if (uploads >= UPLOADS_UNTIL_PROMPT && now >= since + DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000) {
            // The next prompt waits for another interval and another run of uploads.
            editor.putBoolean(PREFIX + PreferenceKeys.RATINGSHOWED, true);
            // Reset before the dialog shows, so "later", which stores nothing, brings another
            // prompt after five more shares and three more days.
            editor.putLong(PREFIX + PreferenceKeys.SHOWRATINGDIALOGTIMESTAMP, now);
            editor.putInt(PREFIX + PreferenceKeys.SUCCESSFULLUPLOADS, 0);
            editor.apply();
            // The caller's context must be able to host a dialog window.
            showRateDialog(context, prefs);
        } else {
            editor.apply();
        }
    }

    private static void showRateDialog(final Context context, final SharedPreferences prefs) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.ratingtitle)
                .setMessage(R.string.ratingmessage)
                .setPositiveButton(R.string.ratenow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stored before the store page opens, so the prompts end whatever that
                        // page does.
                        prefs.edit().putBoolean(PREFIX + PreferenceKeys.DONOTSHOWRATINGAGAIN, true).apply();
                        // The listing is addressed by package name, so the free and full builds
                        // each open their own page.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.ratelater, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The reset done before showing already sets when the next prompt may
                        // come.
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.ratenever, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(PREFIX + PreferenceKeys.DONOTSHOWRATINGAGAIN, true).apply();
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
