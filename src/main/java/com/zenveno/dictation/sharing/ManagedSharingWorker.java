/*
 * A WorkManager job that shares one or more dictations through one profile. The constructor reads
 * the profile id, the dictation ids and the presenter values from the input data. It loads each
 * dictation, resolves the profile, and asks the profile's provider for a SharingWorker. doWork
 * runs that worker to completion, and onStopped cancels it. Each ending, whether cancelled,
 * finished or failed, decrements the shared SharingServiceCounter once. Finished and failed runs
 * also broadcast the outcome on SHARING_BROADCAST for SharingBroadcastReceiver.
 */
package com.zenveno.dictation.sharing;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zenveno.dictation.Constants;
import com.zenveno.dictation.core.exception.DictamusHandleException;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.model.DictationManager;
import com.zenveno.dictation.receivers.SharingEvent;
import com.zenveno.dictation.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ManagedSharingWorker extends Worker {

    /**
     * Input-data key for the array of dictation ids; the array must be present and hold at least
     * one id.
     */
    public static final String WORKER_DATA_DICTATION_IDS = "dictationIds";
    public static final String WORKER_DATA_PROFILE_ID = "profileId";
    AlertDialog alertDialog = null;
    private final List<Dictation> dictations;
    private final Profile profile;
    private final SharingWorker sharingWorker;

    public ManagedSharingWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);

        Data data=params.getInputData();
        String profileId = data.getString(WORKER_DATA_PROFILE_ID);
        String[] dictationIds = data.getStringArray(WORKER_DATA_DICTATION_IDS);
        dictations=new ArrayList<>();
        // Each dictation gets its own manager lookup, and the list keeps the order of the ids.
        for(String dictationId:dictationIds) {
            dictations.add(new DictationManager(context).getDictation(dictationId));
        }
        profile= Provider.getProfile(profileId,context);
        // Presenter values are taken from a literal key, not from a constant, and are set before
        // the provider builds the worker.
        profile.initPresenterValues(data.getStringArray("presenterValues"));
        sharingWorker = profile.getProvider().getSharingWorker(profile, dictations);
    }

    @Override
    public Result doWork() {
        try {
            // Runs the whole share on the worker thread and returns only when it has ended or been
            // cancelled.
            sharingWorker.start();
            // A cancelled share ends without "Sharing finished"; it still leaves the waiting count.
            if (sharingWorker.isCancelled()) {
                SharingServiceCounter.counter--;
                return Result.failure();
            }

            Result result=Result.success();

            // The notification step also decrements the counter and sends FINISHED, so success
            // ends through it.
            showFinishedNotification();

            return result;
        } catch (Exception e) {
            Result result=Result.failure();

            //We should serialize the exception
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(baos, true);
            e.printStackTrace(ps);

            Logger.log("SharingWatchdog", "Uncaught Exception " + baos.toString(), getApplicationContext());

            Intent intent = new Intent(Constants.SHARING_BROADCAST);
            // The decrement happens before the count is put into the intent, so the receiver sees
            // the count after this job has left.
            SharingServiceCounter.counter--;
            String message = e.getMessage();
            String details = baos.toString();

            intent.putExtra(SharingEvent.EVENTKEY.name(), SharingEvent.FAILED.name());
            boolean offerSupportEmail = true;
            // Handled exceptions supply the user message, the DETAILS extra and whether to offer
            // support email. Other exceptions keep getMessage, which may be null, send no DETAILS
            // and always offer support.
            if (e instanceof DictamusHandleException) {
                intent.putExtra(SharingEvent.DETAILS.name(), ((DictamusHandleException) e).getDetails());
                message = ((DictamusHandleException) e).getErrorMessage();
                offerSupportEmail = ((DictamusHandleException) e).getOfferSupportEmail();
            }
            intent.putExtra(SharingEvent.STACKTRACE.name(), details);
            intent.putExtra(SharingEvent.MESSAGE.name(), message);
            intent.putExtra(SharingEvent.SHARINGSERVICECOUNT.name(), SharingServiceCounter.counter);
            intent.putExtra(SharingEvent.OFFERSUPPORTEMAIL.name(), offerSupportEmail);
            // No dictation or plugin id is attached, so the FAILED branch in the receiver gets
            // none and needs none.
            getApplicationContext().sendBroadcast(intent, null);

            return result;
        }
    }

    @Override
    public void onStopped() {
        // Cancelling makes start return with isCancelled true, so doWork takes the cancelled path.
        sharingWorker.cancel();
    }

    private void showFinishedNotification() {
        // The description comes from the last dictation, so with three dictations the text names
        // only the third.
        Dictation dictation=dictations.get(dictations.size()-1);
        Notification notification = new Notification.Builder(getApplicationContext())
                .setContentTitle("Sharing finished")
                .setContentText("Finished " + profile.getName() + ": " + dictation.getDescription())
                .setSmallIcon(android.R.drawable.ic_menu_upload)
                .setLargeIcon(((BitmapDrawable) profile.getProvider().getIconDrawable()).getBitmap())
                .getNotification();
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // A time-seeded random id keeps each finished share in its own notification instead of
        // replacing the previous one.
        Random generator = new Random(System.currentTimeMillis());
        notificationManager.notify(generator.nextInt(), notification);
        SharingServiceCounter.counter--;

        Intent intent = new Intent();
        intent.setAction(Constants.SHARING_BROADCAST);
        intent.putExtra(SharingEvent.EVENTKEY.name(), SharingEvent.FINISHED.name());
        // Required by the receiver, which reads the profile's intent-handled flag for FINISHED.
        intent.putExtra("com.zenveno.dictation.plugin_", profile.getUuid());
        intent.putExtra(SharingEvent.MESSAGE.name(), profile.getName() + ": " + dictation.getDescription());
        intent.putExtra(SharingEvent.SHARINGSERVICECOUNT.name(), SharingServiceCounter.counter);
        getApplicationContext().sendBroadcast(intent, null);
    }
}
