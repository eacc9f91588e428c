/*
 * Runs one sharing request from start to end. startSharing takes a wake lock, registers a
 * broadcast receiver with this object as its callback, resolves the profile and dictations by id,
 * and posts a notification. It then opens SharingActivity and enqueues a ManagedSharingWorker with
 * a network constraint. The receiver callbacks end the run: a cancel stops the enqueued work and
 * posts a cancellation notice, and a finish whose message matches this run's title goes through
 * endRun. serviceId, the wake lock, the receiver and workId are the shared state, so startSharing
 * must finish before a callback acts.
 */
package com.zenveno.dictation.sharing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.zenveno.dictation.Constants;
import com.zenveno.dictation.SharingActivity;
import com.zenveno.dictation.core.exception.DictamusHandleException;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.model.DictationManager;
import com.zenveno.dictation.receivers.SharingBroadcastReceiver;
import com.zenveno.dictation.receivers.SharingEvent;
import com.zenveno.dictation.receivers.SharingReceiver;
import com.zenveno.dictation.receivers.WiFiBroadcastReceiver;
import com.zenveno.dictation.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class SharingServiceWatchdog implements SharingReceiver {

	/**
	 * On an uncaught throwable it marks the run failed, lowers the shared counter and broadcasts a
	 * FAILED event. The event carries the stack trace, a message, the remaining count and a
	 * support-email flag; for a DictamusHandleException, that exception's details, error message
	 * and flag replace the defaults.
	 */
	private class SharingUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			failed = true;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Autoflush makes the printed stack trace visible in baos immediately.
			PrintStream ps = new PrintStream(baos, true);
			ex.printStackTrace(ps);
			Logger.log("SharingWatchdog", "Uncaught Exception " + baos.toString(), context);
			Intent notificationIntent = new Intent(Constants.SHARING_BROADCAST);
			SharingServiceCounter.counter -= 1;
			String message = ex.getMessage();
			String stackTrace = baos.toString();
			notificationIntent.putExtra(SharingEvent.EVENTKEY.name(), SharingEvent.FAILED.name());
			boolean offerSupportEmail = isSupportException(stackTrace);
			if (ex instanceof DictamusHandleException) {
				notificationIntent.putExtra(SharingEvent.DETAILS.name(), ((DictamusHandleException) ex).getDetails());
				message = ((DictamusHandleException) ex).getErrorMessage();
				offerSupportEmail = ((DictamusHandleException) ex).getOfferSupportEmail();
			}
			notificationIntent.putExtra(SharingEvent.STACKTRACE.name(), stackTrace);
			notificationIntent.putExtra(SharingEvent.MESSAGE.name(), message);
			// The count is sent after the decrement above, so receivers see the number left.
			notificationIntent.putExtra(SharingEvent.SHARINGSERVICECOUNT.name(), SharingServiceCounter.counter);
			notificationIntent.putExtra(SharingEvent.OFFERSUPPORTEMAIL.name(), offerSupportEmail);
			context.sendBroadcast(notificationIntent, null);
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dictateconnect:MyWakeLock");			
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
		}

		/**
		 * Always returns true, so support email is offered unless a DictamusHandleException says
		 * otherwise.
		 */
		private boolean isSupportException(String stackTrace) {
			return true;
		}
		
	}
	
	private final Context context;
	/**
	 * Notification id of this run's progress notification, which endRun cancels.
	 */
	int serviceId;
	private Profile profile;
	private Dictation dictation;
	
	boolean wifiOnly;
	SharingBroadcastReceiver sharingBroadcastReceiver;
	WiFiBroadcastReceiver wiFiBroadcastReceiver;
	boolean wifiDisconnectCancel;
	/**
	 * Set only by the uncaught-exception handler.
	 */
	boolean failed;
	/**
	 * Acquired in startSharing and released in endRun if still held.
	 */
	private PowerManager.WakeLock wakeLock;
	private SharingWorker worker;
	/**
	 * Id of the enqueued work request, used by onCancelReceived to cancel it.
	 */
	private UUID workId;
	
	public SharingServiceWatchdog(Context context) {
		this.context = context;
	}

	public void startSharing(boolean wifiOnly, String profileId, String dictationIds, String[] presenterValues) {
		// An empty id string means nothing to share, so no wake lock, receiver or notification is
		// set up.
		if (dictationIds.isEmpty()) {
			return;
		}
		Logger.log("SharingWatchdog", "ProfileId: " + profileId + "; DictationId " + dictationIds, context);
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dictateconnect:MyWakeLock");
		// The timeout is 20*60*1000 = 1,200,000 ms, so the partial wake lock lapses by itself even
		// if endRun never runs.
		wakeLock.acquire(20 * 60 * 1000L /*20 minutes*/);
		Logger.log("SharingWatchdog", "WakeLock acquired", context);
		sharingBroadcastReceiver = new SharingBroadcastReceiver(this);
		IntentFilter intentFilter = new IntentFilter(Constants.SHARING_BROADCAST);
		// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
		ContextCompat.registerReceiver(
				context,
				sharingBroadcastReceiver,
				intentFilter,
				ContextCompat.RECEIVER_NOT_EXPORTED
		);
		Logger.log("SharingWatchdog", "SharingBroadcastReceiver registered", context);
		// Seeded with the current time in milliseconds, so two watchdogs started in the same
		// millisecond get the same id.
		serviceId = new Random(System.currentTimeMillis()).nextInt();
		SharingManager manager = new SharingManager(context);
		// The id must resolve, because getProfile returns null otherwise and the next line
		// dereferences the result.
		profile = manager.getProfile(profileId);
		profile.initPresenterValues(presenterValues);
		String[] dictationIdList = dictationIds.split(",");
		List<Dictation> dicts = new ArrayList<>();
		for (String id : dictationIdList) {
			// After the loop, the field dictation holds the last dictation, which titles the
			// notifications and is matched in onFinishReceived.
			dictation = new DictationManager(context).getDictation(id);
			dicts.add(dictation);
		}
		// The enqueued ManagedSharingWorker gets ids and presenter values through its input data,
		// not this worker object.
		worker = profile.getProvider().getSharingWorker(profile, dicts);
		StringBuilder presenterIntentValues = new StringBuilder();
		for(String presenterValue: profile.getPresenterValues()) {
			presenterIntentValues.append(presenterValue).append(" ");
		}
		Logger.log("SharingWatchdog", "Worker initialised. PresenterIntentValues: " + presenterIntentValues, context);
		Intent resultIntent = new Intent(context, SharingActivity.class);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_IMMUTABLE is required for PendingIntents from Android 12; FLAG_UPDATE_CURRENT
		// updates the extras of an existing matching PendingIntent with request code 0.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder notificationBuilder = new Notification.Builder(context);
		// The large-icon cast requires the provider's icon to be a BitmapDrawable, or it throws
		// ClassCastException.
		notificationBuilder.setContentIntent(pendingIntent).
		setContentTitle(profile.getName() + ": " + dictation.getDescription()).
		setContentText("Started sharing").
		setSmallIcon(android.R.drawable.ic_menu_upload).
		setLargeIcon(((BitmapDrawable) profile.getProvider().getIconDrawable()).getBitmap()).
		setOngoing(true).
		setProgress(0,0,true);
		
		Notification notification;
		// From API 26, notifications need a channel, which getNotification supplies; the builder
		// above is built only on older versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notification = getNotification();
		} else {
			notification = notificationBuilder.build();
		}
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(serviceId, notification);
		
		// Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, which was
		// added to resultIntent above.
		context.getApplicationContext().startActivity(resultIntent);
		Logger.log("SharingWatchdog", "Starting SharingActivity", context);
		NetworkType networkType;
		// Wi-Fi-only maps to an UNMETERED constraint, otherwise any CONNECTED network; WorkManager
		// holds the work until the constraint is met.
		if (wifiOnly) {
			networkType = NetworkType.UNMETERED;
		} else {
			networkType = NetworkType.CONNECTED;
		}
		Constraints constraints = new Constraints.Builder().setRequiredNetworkType(networkType).build();
		Data.Builder builder = new Data.Builder();
		builder.putString(ManagedSharingWorker.WORKER_DATA_PROFILE_ID, profile.getUuid());
		builder.putStringArray(ManagedSharingWorker.WORKER_DATA_DICTATION_IDS, dictationIdList);
		builder.putStringArray("presenterValues", profile.getPresenterValues());
		OneTimeWorkRequest myWork = new OneTimeWorkRequest.Builder(ManagedSharingWorker.class).
				setInputData(builder.build()).setConstraints(constraints).build();
		// Kept so a later cancel can target this exact request.
		workId = myWork.getId();
		// Raised before enqueueing; the uncaught-exception handler lowers it again.
		SharingServiceCounter.counter++;
		WorkManager.getInstance(context).enqueue(myWork);

	}

	public Notification getNotification() {
		String channelId = "";
		// Below API 26 the empty channel id stays, and NotificationCompat ignores channels there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			channelId =  createChannel();
		}
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);

		Notification notification = notificationBuilder.
				setSmallIcon(android.R.drawable.ic_menu_upload).
				setContentTitle("Sharing dictation").
				setPriority(NotificationCompat.PRIORITY_LOW).
				setCategory(Notification.CATEGORY_SERVICE).
				build();

		return notification;
	}

	/**
	 * Creates the low-importance sharing channel, or updates it if it exists, and returns its id.
	 * Synchronized serializes concurrent calls on one watchdog.
	 */
	private synchronized String createChannel() {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationChannelHelper.prepare();
		// The id is also the channel key, so changing it creates a separate channel instead of
		// reusing this one.
		String id = "Sharing dictation channel";
		String description = "Sharing dictation";
		int importance = NotificationManager.IMPORTANCE_LOW;
		NotificationChannel mChannel = NotificationChannelHelper.create(id, description, importance);
		mChannel.enableLights(true);
		mChannel.setLightColor(Color.BLUE);
		if (notificationManager != null) {
			notificationManager.createNotificationChannel(mChannel);
		}
		return id;
	}

	@Override
	public void onSharingStartedReceived() {} // not implemented here

	@Override
	public void onSharingProgressUpdateReceived(int n, int i, Dictation dictation, Profile profile) {} // not implemented here

	@Override
	public void onAudioExportProgressUpdateReceived(int n, int i, Dictation dictation, Profile profile) {} // not implemented here
	

	@Override
	public void onFailedReceived(String errorMessage, String details, String stackTrace, boolean offerSupportEmail) {} // not implemented here in the Watchdog

	/**
	 * Stops the queued or running work and ends this run, then posts a separate "Sharing
	 * cancelled" notification. The random ID keeps it from replacing earlier notifications.
	 */
	@Override
	public void onCancelReceived(String message) {
		// workId stays null if startSharing returned early or stopped before enqueueing.
		if (workId != null) {
			WorkManager.getInstance(context).cancelWorkById(workId);
		}
		endRun();
		Logger.log("SharingWatchdog", "Cancel received", context);
		Notification notification = new Notification.Builder(context).
		    setContentTitle("Sharing cancelled").
		    setContentText("Cancelled " + profile.getName() + ": " + dictation.getDescription()).
		    setSmallIcon(android.R.drawable.ic_menu_upload).
		    setLargeIcon(((BitmapDrawable) profile.getProvider().getIconDrawable()).getBitmap()).
		    getNotification();
		NotificationManager notificationService = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationService.notify(new Random(System.currentTimeMillis()).nextInt(), notification);
	}

	/**
	 * Every run's FINISHED reaches every watchdog; its message names the profile and the last
	 * dictation, as this run's does.
	 */
	@Override
	public void onFinishReceived(String message, boolean status) {
		// A run that ends is closed only when the broadcast title matches this profile name and
		// dictation description.
		if (message.equals(profile.getName() + ": " + dictation.getDescription())) {
			endRun();
		}
	}

	/**
	 * Undoes startSharing by unregistering the receiver, removing the notification under serviceId
	 * and releasing the wake lock. It must run at most once per startSharing, because
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is no longer
	 * registered.
	 */
	private void endRun() {
		context.unregisterReceiver(sharingBroadcastReceiver);
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(serviceId);
		// The lock may already have lapsed after its 20-minute timeout, and releasing a lock that
		// is not held throws.
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
}
