/*
 * Shows the progress of dictation sharing jobs and reacts to the sharing events that
 * SharingBroadcastReceiver passes to it through the SharingReceiver callbacks. Each onResume
 * registers that receiver for Constants.SHARING_BROADCAST and resolves the sharing profile from
 * the launching intent's extras. It then closes the screen when WorkManager reports no enqueued or
 * running work and there is no profile with a presenter intent; onPause unregisters the receiver,
 * so resume and pause must stay paired. Progress callbacks update two progress bars and their
 * percent labels, and the finish, cancel and failure callbacks each show a dialog held in the
 * static alertDialog field. A result from a presenter screen in onActivityResult starts sharing
 * the dictations listed in the intent extras through SharingManager.
 */
package com.zenveno.dictation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.model.DictationManager;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.receivers.SharingBroadcastReceiver;
import com.zenveno.dictation.receivers.SharingEvent;
import com.zenveno.dictation.receivers.SharingReceiver;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.SharingManager;
import com.zenveno.dictation.utils.DictationRater;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SharingActivity extends Activity implements SharingReceiver {

    private ProgressBar dataTransferPb;
    private TextView sharingServicesWaiting;
    private ProgressBar audioConversionPb;
    /**
     * Set from the presenterIntentHandled extra in init, and from the result data in
     * onActivityResult, which also writes it back onto the activity's intent.
     */
    boolean intentHandled;
    /**
     * Created in the first onResume and kept afterwards, so each later resume registers the same
     * receiver instance that onPause unregistered.
     */
    SharingBroadcastReceiver broadcastReceiver;
    boolean firstRun = true;

    boolean running = true;
    /**
     * Extras of the launching intent, re-read by init and onActivityResult; null when the intent
     * carries none.
     */
    private Bundle intentExtras;

    /**
     * Static, so the reference is shared by every instance of this activity; onPause and onDestroy
     * hide it, and each button handler sets it back to null after dismissing.
     */
    private static AlertDialog alertDialog;


    /**
     * Private class (AsynchTask), for canceling a sharing job.
     */
    private static class SharingAsyncTask extends AsyncTask<DialogInterface, String, String> {

        private SharingManager sharingManager;
        private DialogInterface dialog;
        private SharingActivity activity;

        /**
         * Holds the activity so that the background step can read a localized string and send the
         * cancel broadcast through it.
         */
        public SharingAsyncTask(SharingManager sharingManager, DialogInterface dialog, SharingActivity activity)
        {
            this.sharingManager = sharingManager;
            this.dialog = dialog;
            this.activity = activity;
        }


        @Override
        protected String doInBackground(DialogInterface... params) {

            // The manager passed in is null when an OK button of a finished or cancelled alert has
            // already cleared the activity's reference; in that case only the dialog is closed and
            // the broadcast sent.
            if (sharingManager != null)
            {
                sharingManager.cancel();
            }

            dialog.dismiss();
            alertDialog = null;

            Intent cancelBroadcast = new Intent(Constants.SHARING_BROADCAST);
            cancelBroadcast.putExtra(SharingEvent.EVENTKEY.name(), SharingEvent.CANCELLED.name());
            cancelBroadcast.putExtra(SharingEvent.MESSAGE.name(), activity.getString(R.string.sharingcancelled));

            activity.sendBroadcast(cancelBroadcast);

            return "";
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Balances the registration in onResume; without it a second resume would register the
        // same receiver again.
        unregisterReceiver(this.broadcastReceiver);

        // hide keeps the dialog object alive, unlike dismiss, so the static reference stays set
        // while the screen is away.
        if (alertDialog != null)
            alertDialog.hide();
    }

    /**
     * Static, so the resolved profile survives a recreated activity in the same process; onResume
     * uses it to decide whether to finish.
     */
    private static Profile profile;


    /**
     * Counts WorkManager requests in the ENQUEUED or RUNNING state, blocking the calling thread
     * for at most 1000 ms on the query. Any exception, including a timeout, leaves the result at
     * 0, so a slow query counts as no running work.
     */
    private int runningSharingServicesCount()
    {
        int result = 0;

        try {
            List<WorkInfo> workinfos = WorkManager.getInstance(this).getWorkInfos(WorkQuery.fromStates(
                    WorkInfo.State.ENQUEUED,
                    WorkInfo.State.RUNNING
            )).get(1000, TimeUnit.MILLISECONDS);

            // The query filters only by state, so every enqueued or running WorkManager request of
            // the app is counted, whatever its kind.
            result = workinfos.size();


        } catch (Exception e) {

        }


        return result;
    }

    @Override
    protected void onResume() {

        super.onResume();
        if (this.broadcastReceiver == null)
        {
            this.broadcastReceiver = new SharingBroadcastReceiver(this);
        }

        // Looked up on each resume; both progress callbacks write the dictation count from the
        // event into this view.
        sharingServicesWaiting = (TextView) findViewById(R.id.sharingserviceswaiting);
        IntentFilter filter = new IntentFilter(Constants.SHARING_BROADCAST);

        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver.
        ContextCompat.registerReceiver(this, this.broadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // init runs before the check below, because the check reads the static profile that init
        // resolves from the extras.
        init();


        // Example: with no queued or running work and an intent whose UUID resolves to no profile,
        // the activity finishes; with one running job it stays, even without a profile.
        if (runningSharingServicesCount() == 0)
        {
            if ((profile == null) || (profile.getPresenterIntent() == null))
            {
                // finish does not return from this method, so the progress setup below still runs.
                this.finish();

            }
        }



        if (profile != null) {
            int progressVisibility = View.VISIBLE;

            // An indeterminate profile hides the data bar, its label and the job section entirely.
            if (profile.isProgressIndetermined()) {
                progressVisibility = View.INVISIBLE;
            }



            dataTransferPb.setIndeterminate(profile.isProgressIndetermined());
            dataTransferPb.setVisibility(progressVisibility);
            findViewById(R.id.dataTransferProgressText).setVisibility(progressVisibility);
            findViewById(R.id.sharingJobProgress).setVisibility(progressVisibility);
        }



    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onDestroy() {


        // Hides rather than dismisses, matching onPause.
        if (alertDialog != null) {
            alertDialog.hide();
        }

        super.onDestroy();

    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

    }


    /**
     * audioConversionPb is only assigned by callbacks or a restore, so it can still be null here
     * and its progress is then not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        if (this.dataTransferPb != null)
            savedInstanceState.putInt("dataProgress", this.dataTransferPb.getProgress());

        if (this.audioConversionPb != null)
            savedInstanceState.putInt("audioProgress", this.audioConversionPb.getProgress());


        super.onSaveInstanceState(savedInstanceState);

    }


    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // getInt yields 0 for a missing key, so a bar that was not saved restores to 0 %.
        int dataProgress = savedInstanceState.getInt("dataProgress");
        int audioProgress = savedInstanceState.getInt("audioProgress");

        // The views are looked up here because this runs after setContentView in onCreate but
        // before init in onResume.
        this.audioConversionPb = (ProgressBar) findViewById(R.id.audioConversionprogressBar);
        TextView audioTV = (TextView) findViewById(R.id.audioConversionProgressText);
        this.dataTransferPb = (ProgressBar) findViewById(R.id.dataTransferProgressBar);
        TextView dataTV = (TextView) findViewById(R.id.dataTransferProgressText);

        this.audioConversionPb.setProgress(audioProgress);
        audioTV.setText(audioProgress + " %");
        this.dataTransferPb.setProgress(dataProgress);
        dataTV.setText(dataProgress + " %");

    }

    /**
     * Initialization method.
     */
    private void init() {

        // A new SharingManager replaces the previous one on every resume.
        this.sharingManager = new SharingManager(this);
        this.dataTransferPb = (ProgressBar) findViewById(R.id.dataTransferProgressBar);



        // Without extras, init goes straight to continueInit and the static profile keeps whatever
        // value it had.
        intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            intentHandled = intentExtras.getBoolean(Constants.presenterIntentHandled, false);


            String profileUuid = intentExtras.getString("com.zenveno.dictation.plugin_" + PreferenceKeys.UUID);
            // Writes the static field, so the resolved profile is visible to later instances too.
            this.profile = this.sharingManager.getProfile(profileUuid);

            // Warns once per profile when delete-after-sharing is enabled but the profile's
            // provider cannot honour it. Extras without a resolvable profile UUID warn of nothing.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("com.zenveno.dictation.application_" + PreferenceKeys.DELETEAFTERSHARING, false) && profile != null && !profile.getProvider().supportsDeleteAfterSharing()) {
                // The key joins WARNINGSHOWED with the profile UUID, so each profile warns only
                // once; only the key's presence is checked, not its value.
                if (!PreferenceManager.getDefaultSharedPreferences(this).contains("com.zenveno.dictation.application_" + PreferenceKeys.WARNINGSHOWED + profile.getUuid()))
                {

                    // The dialog cannot be cancelled and continueInit only runs from its OK
                    // button, so the cancel button has no listener until the user acknowledges the
                    // warning.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.deleteaftersharingnotpossible))

                            .setTitle("Warning")
                            .setCancelable(false)
                            .setNeutralButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog,
                                                            final int id) {

                                            // Stores the flag under the UUID of the static profile
                                            // at click time, which the check above then finds on
                                            // later resumes.
                                            PreferenceManager.getDefaultSharedPreferences(SharingActivity.this).edit().putBoolean("com.zenveno.dictation.application_" + PreferenceKeys.WARNINGSHOWED + SharingActivity.this.profile.getUuid(), true).apply();
                                            continueInit();
                                        }
                                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                } else {

                    continueInit();

                }

            }


            else

            {
                continueInit();
            }
        }


        else
        {
           continueInit();
        }
    }


    private void continueInit()
    {
            // Every path through init ends here, directly or after the warning dialog; the only
            // step is wiring the cancel button to the confirmation dialog.
            findViewById(R.id.cancelSharingButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharingActivity.this.showCancelDialog();
                }
            });
        }




    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only result code 4096 is handled; any other result, including a cancelled presenter,
        // leaves the screen unchanged.
        if (resultCode == 4096)
        {

            this.intentHandled = data.getBooleanExtra(Constants.presenterIntentHandled, false);
            // A recreated screen gets the result before onResume has run init, so the extras, the
            // manager and the profile are read here.
            intentExtras = getIntent().getExtras();
            this.sharingManager = new SharingManager(this);
            this.profile = this.sharingManager.getProfile(intentExtras.getString("com.zenveno.dictation.plugin_" + PreferenceKeys.UUID));
            // Loads the presenter's returned values into the profile before the dictations are
            // shared through it.
            profile.initPresenterValues(data.getExtras().getStringArray(Constants.presenterIntentValues));


            // The record extra is a semicolon-separated list of dictation UUIDs; for example
            // "a1;b2" splits into two UUIDs.
            if (intentExtras.getString("com.zenveno.dictation.record_" + PreferenceKeys.UUID) != null) {
                final String dictList = intentExtras.getString("com.zenveno.dictation.record_" + PreferenceKeys.UUID);
                final String[] dictUuids = dictList.split(";");
                // Storing the handled flag and removing the record list on the activity's own
                // intent means a later init sees intentHandled and a repeated result finds no
                // list, so the same dictations are not shared twice.
                getIntent().putExtra(Constants.presenterIntentHandled, this.intentHandled);
                getIntent().removeExtra("com.zenveno.dictation.record_" + PreferenceKeys.UUID);

                this.alertDialog = null;

                List<Dictation> dicts = new ArrayList<Dictation>();
                DictationManager manager = new DictationManager(this);

                // UUIDs without a stored dictation are skipped, so the list can be shorter than
                // the split array, or empty.
                for (String uuid : dictUuids) {
                    Dictation dict = manager.getDictation(uuid);
                    if (dict != null) {
                        dicts.add(dict);
                    }
                }

                // From here progress and outcome come back as broadcasts to the registered
                // receiver.
                this.sharingManager.shareDictsThroughProfile(dicts, profile);

            }

        }


    }

    /**
     * Shows the sharing cancel dialog.
     */
    private void showCancelDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.cancelUpload);
        builder.setInverseBackgroundForced(true);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Yes runs the cancellation on an AsyncTask with the activity's current manager;
                // that task dismisses the dialog itself.
                SharingAsyncTask task = new SharingAsyncTask(SharingActivity.this.sharingManager, dialog, SharingActivity.this);
                task.execute(dialog);

            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // No only closes the dialog; sharing continues.
                dialog.dismiss();
                SharingActivity.alertDialog = null;
            }
        });

        // Kept in the static field so onPause and onDestroy can hide it.
        this.alertDialog = builder.create();
        this.alertDialog.show();
    }

    /**
     * Shows a success dialog message.
     *
     * @param headline The dialog title.
     * @param message The success message.
     */
    private void showSharingFinishedAlert(String headline, String message) {


        // Hides the indeterminate indicator once the outcome is known.
        findViewById(R.id.undefinedProgress).setVisibility(View.GONE);


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(headline);
        builder.setMessage(message);
        builder.setInverseBackgroundForced(true);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Clearing the manager means a later cancel task receives null and skips the
                // cancel call.
                SharingActivity.this.sharingManager = null;
                dialog.dismiss();
                alertDialog = null;

                // Returns to DictationsActivity only when no work remains; otherwise the screen
                // stays to show the remaining jobs.
                if (runningSharingServicesCount() == 0) {
                    Intent startIntent = new Intent(SharingActivity.this, DictationsActivity.class);
                    SharingActivity.this.startActivity(startIntent);
                }


            }
        });

        this.alertDialog = builder.create();
        this.alertDialog.show();
    }

    /**
     * Shows a sharing cancelled dialog message.
     *
     * @param headline The dialog title.
     * @param message The message.
     */
    private void showSharingCanceledAlert(String headline, String message) {


        findViewById(R.id.undefinedProgress).setVisibility(View.GONE);


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(headline);
        builder.setMessage(message);
        builder.setInverseBackgroundForced(true);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SharingActivity.this.sharingManager = null;
                dialog.dismiss();
                alertDialog = null;
                // A cancelled share always leads back to the dictation list.
                closeActivity();
            }
        });

        this.alertDialog = builder.create();
        this.alertDialog.show();
    }


    @Override
    public void onFailedReceived(final String message, final String stacktrace,final String details, boolean offerSupportEmail) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The support-mail button only exists when the event asks for it; Cancel is always
        // offered.
        if (offerSupportEmail) {
            builder.setPositiveButton(R.string.supportemail, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String versionName = "";

                    try {
                        // If the package lookup fails, the mail carries an empty version.
                        versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    String deviceInfo = "\n" + "Model: " + Build.MODEL + "\n" +

                            "Brand: " + Build.BRAND + "\n" +

                            "Manufacturer: " + Build.MANUFACTURER + "\n" +

                            "Device: " + Build.DEVICE + "\n" +

                            "Android Version: " + Build.VERSION.RELEASE + "\n" +

                            "Dictate + Connect Version: " + versionName + "\n";

                    // Each part ends with a newline; a null value appears as the text "null"
                    // through string concatenation.
                    String line1 = message + "\n";
                    String line2 = details + "\n";
                    String line3 = stacktrace + "\n";


                    Intent i = new Intent(Intent.ACTION_SEND);
                    // NEW_TASK lets the chooser start the mail app as its own task.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setType("plain/text");
                    i.putExtra(Intent.EXTRA_EMAIL, Constants.SUPPORTMAIL);
                    i.putExtra(Intent.EXTRA_SUBJECT, "Error in Dictate + Connect");
                    // Device details, app version, message, error details and stack trace follow the
                    // marker line, so support receives them even when the user adds their own
                    // text.
                    i.putExtra(Intent.EXTRA_TEXT, "(Add your error description here.)" + "\n" + "\n" + "\n" + "PLEASE DO NOT DELETE ANYTHING BELOW THIS LINE." + "\n" + "\n" + deviceInfo + line1 + line2 + line3);


                    // After the chooser opens, the screen moves on to the dictation list whether
                    // or not the mail is sent.
                    SharingActivity.this.startActivity(Intent.createChooser(i, "Send supportmail with:"));
                    dialog.dismiss();
                    alertDialog = null;

                    closeActivity();


                }
            });
        }


        builder.setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                alertDialog = null;

                // Cancel returns to the list only when no WorkManager request is enqueued or
                // running.
                if (runningSharingServicesCount() == 0) {
                    closeActivity();
                }

            }
        });


        builder.setTitle(R.string.sharingfailed);
        builder.setMessage(message);

        this.alertDialog = builder.create();
        this.alertDialog.show();
    }



    @Override
    public void onCancelReceived(String message) {

        this.audioConversionPb = (ProgressBar) findViewById(R.id.audioConversionprogressBar);
        TextView audioTV = (TextView) findViewById(R.id.audioConversionProgressText);

        // Both bars are reset to 0 % before the cancelled alert appears.
        this.audioConversionPb.setProgress(0);
        audioTV.setText("0 %");

        this.dataTransferPb = (ProgressBar) findViewById(R.id.dataTransferProgressBar);
        TextView dataTV = (TextView) findViewById(R.id.dataTransferProgressText);

        this.dataTransferPb.setProgress(0);
        dataTV.setText("0 %");

        showSharingCanceledAlert(getString(R.string.sharingcancelled), message);
    }

    private void closeActivity()
    {
        // Starts the dictation list without finishing this activity, so it remains on the back
        // stack.
        Intent intent = new Intent(SharingActivity.this, DictationsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onFinishReceived(String message, boolean loadIntent) {


        // With loadIntent the list screen is started first, but the bars, the finished alert and
        // the rating call below still run.
        if (loadIntent)
        {
            closeActivity();
        }

        this.audioConversionPb = (ProgressBar) findViewById(R.id.audioConversionprogressBar);
        TextView audioTV = (TextView) findViewById(R.id.audioConversionProgressText);

        this.audioConversionPb.setProgress(100);
        audioTV.setText("100 %");

        this.dataTransferPb = (ProgressBar) findViewById(R.id.dataTransferProgressBar);
        TextView dataTV = (TextView) findViewById(R.id.dataTransferProgressText);

        this.dataTransferPb.setProgress(100);
        dataTV.setText("100 %");

        showSharingFinishedAlert(getString(R.string.sharingSuccessfull),message);


        // Every finish event counts as a successful upload for DictationRater.
        DictationRater.uploadSucceeded(this);
    }

    /**
     * A start event changes nothing; the screen updates only on progress and outcome events.
     */
    @Override
    public void onSharingStartedReceived() {
    }

    @Override
    public void onAudioExportProgressUpdateReceived(int progress, int totalDicts, Dictation dictation, Profile profile) {

        // progress is shown as a percent, e.g. 42 gives "42 %"; totalDicts goes into the
        // waiting-count view as text.
        this.audioConversionPb = (ProgressBar) findViewById(R.id.audioConversionprogressBar);
        TextView audioTV = (TextView) findViewById(R.id.audioConversionProgressText);

        this.audioConversionPb.setProgress(progress);
        audioTV.setText(progress + " %");
        updateSharingDescription(dictation, profile);
        sharingServicesWaiting.setText(totalDicts + "");

    }

    @Override
    public void onSharingProgressUpdateReceived(int progress, int totalDicts, Dictation dictation, Profile profile) {

        this.dataTransferPb = (ProgressBar) findViewById(R.id.dataTransferProgressBar);
        TextView dataTV = (TextView) findViewById(R.id.dataTransferProgressText);

        this.dataTransferPb.setProgress(progress);
        dataTV.setText(progress + " %");
        // Makes the bar and job section visible even for an indeterminate profile that onResume
        // hid.
        this.dataTransferPb.setVisibility(View.VISIBLE);

        findViewById(R.id.sharingJobProgress).setVisibility(View.VISIBLE);


        updateSharingDescription(dictation, profile);
        sharingServicesWaiting.setText(totalDicts + "");

    }

    /**
     * Shows the profile name and the dictation description of the current sharing job.
     *
     * @param dict
     * @param profile
     */
    private void updateSharingDescription(Dictation dict, Profile profile) {
        TextView sharingDescription = (TextView) findViewById(R.id.sharingDescription);
        // If either value is null the previous description stays.
        if (profile != null && dict != null) {
            sharingDescription.setText(profile.getName() + ": " + dict.getDescription());
        }
    }

    /**
     * The public constructor.
     */
    public SharingActivity() {
    }


    /**
     * Replaced by init and onActivityResult, and set to null by the OK buttons of the finished and
     * cancelled alerts.
     */
    private SharingManager sharingManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

            // Every findViewById in this class depends on this layout having been set here.
            setContentView(R.layout.activity_sharing);


    }




}
