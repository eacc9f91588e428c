/*
 * Receives results from the licensing library's checker and, when a check is denied or fails,
 * tells the user and shows a dialog whose every exit ends the activity. Allowed results do
 * nothing. The finishing flag is taken once in the constructor and is never refreshed here, so a
 * callback that arrives later still acts on that snapshot. applicationError reuses the denial path
 * and passes its error code as the reason.
 */
package com.zenveno.dictation.licensing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.zenveno.dictation.R;

public class DictationLicenseCheckerCallback implements LicenseCheckerCallback {
	/**
	 * Snapshot of activity.isFinishing() supplied by the creator; when true, every denial is
	 * silently ignored.
	 */
	boolean isFinishing;
	Activity activity;

	public DictationLicenseCheckerCallback(boolean isFinishing, Activity activity) {
		this.isFinishing = isFinishing;
		this.activity = activity;
	}

	public void allow(int reason) {
	}

	public void dontAllow(int reason) {            
		if (isFinishing) {
			// Don't update UI if Activity is finishing.
			return;
		}
		// Response code 291 shows no dialog; any other code informs the user
		// and offers to buy the app or quit.
		if (reason != 291) {
			// Display message and shutdown
			Toast.makeText(activity, "You have not licensed your copy of Dictate + Connect. Licensing Server response Code: " + reason, Toast.LENGTH_LONG).show();
			Dialog errorDlg = createDialog();
			errorDlg.show();
		}
	}

    /**
     * Buying opens the store page and then finishes the activity; quitting or cancelling, for
     * example with the back button, also finishes it, so the dialog has no way to carry on.
     */
    protected Dialog createDialog() {
        return new AlertDialog.Builder(activity)
            .setTitle(R.string.unlicensed_dialog_title)
            .setMessage(R.string.unlicensed_dialog_body)
            .setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://market.android.com/details?id=com.zenveno.dictation.full"));
                    activity.startActivity(marketIntent);
                    activity.finish();
                }
            })
            .setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.finish();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    activity.finish();
                }
            })
            .create();
    }
	
	@Override
	public void applicationError(int errorCode) {
		// Error in setting up or calling the license checker library.
		Toast.makeText(activity, "ERROR! " + errorCode, Toast.LENGTH_LONG).show();
		// Errors share the denial handling, so any error code other than 291 shows a second toast
		// and the unlicensed dialog.
		this.dontAllow(errorCode);
	}
}
