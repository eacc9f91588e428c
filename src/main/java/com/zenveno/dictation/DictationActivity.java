/*
 * Runs the screen for one dictation: play, record, press-and-hold winding, seeking, a lock toggle
 * and a quick-share button, all driving one AudioEngine. onCreate loads the dictation named in the
 * launch intent and wires the buttons. If both audio permissions are already held it calls
 * createInit at once; otherwise onRequestPermissionsResult calls it once they are granted, and
 * createInit builds the engine and the remaining views. onResume takes a screen-dim wake lock,
 * listens for phone-state broadcasts and starts a 50 ms loop that redraws the position, the
 * length, the slider and a 20-bar level meter. onPause stops that loop and may disable the engine
 * on a background thread. Failures end in one of two dialogs, each of which can start a support
 * email with device details.
 */
package com.zenveno.dictation;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.zenveno.dictation.core.AudioEngine;
import com.zenveno.dictation.core.AudioEngine.AudioEngineState;
import com.zenveno.dictation.core.AudioEngine.WindingState;
import com.zenveno.dictation.core.AudioEngineListener;
import com.zenveno.dictation.core.exception.DictamusHandleException;
import com.zenveno.dictation.core.exception.DictamusHandler;
import com.zenveno.dictation.licensing.DictationLicenseCheckerCallback;
import com.zenveno.dictation.licensing.LicenseCheckResultHolder;
import com.zenveno.dictation.licensing.LicenseResult;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.model.DictationManager;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.receivers.PhoneBroadcastReceiver;
import com.zenveno.dictation.receivers.PhoneReceiver;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.Provider;
import com.zenveno.dictation.sharing.SharingManager;
import com.zenveno.dictation.utils.DictationSeekBar;
import com.zenveno.dictation.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class DictationActivity extends Activity implements OnSeekBarChangeListener, AudioEngineListener, PhoneReceiver {

	/**
	 * Static, so it is shared by all instances. Only sendErrorEmail sets it, and both of that
	 * dialog's buttons dismiss it and null it before finishing.
	 */
	static AlertDialog alertDialog;

	/**
	 * Static, so it outlives a single screen instance. While it is true the record button stays
	 * disabled. The lock button toggles it, and onResume forces it on when the dictation is stored
	 * as locked.
	 */
	private static boolean locked = false;

	private ImageButton playButton;
	private ImageButton recordButton;
	private ImageButton quickShareButton;
	private TextView	description;
	private ImageButton lockButton;

	/**
	 * Milliseconds between the redraws posted by positionUpdater, which gives about 20 refreshes a
	 * second.
	 */
	final int updateInterval = 50;
	private final boolean runOnDevice = true;
	private TextView length;
	private TextView position;
	private DictationSeekBar slider;
	/**
	 * Rebuilt on every onResume and nulled in onPause and onStop, so at most one redraw loop sits
	 * on handler at a time.
	 */
	Runnable positionUpdater;
	// Set at the start of onResume, before the wake lock is taken again, and cleared in onPause.
	private volatile boolean resumed;
	/**
	 * Null until createInit runs, which needs both audio permissions granted. onResume, onPause,
	 * onStop and onDestroy check it for null before use.
	 */
	AudioEngine engine;
	private IntentFilter phoneStateFilter;
	/**
	 * Carries positionUpdater's repeated posts. onPause and onStop remove its pending callbacks.
	 */
	private final Handler handler = new DictamusHandler(this);
	/**
	 * Resets the engine when it is not disabled. Disabling, re-enabling and then reporting IDLE
	 * puts the play and record buttons back to their idle images.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!engine.getState().equals(AudioEngineState.DISABLED)) {
				engine.disable();
				engine.enable();
				stateChangedTo(AudioEngineState.IDLE, null);
			}
		}
	};
	/**
	 * Created and registered in onResume, then unregistered and nulled in onPause, so phone-state
	 * events are only heard while the screen is in front.
	 */
	private PhoneBroadcastReceiver phoneBroadcastReceiver;
	/**
	 * Screen-dim wake lock created once in onCreate. onResume acquires it when it is not held, and
	 * onPause releases it.
	 */
	WakeLock wakelock;
	PowerManager pm;
	/**
	 * ScreenActionListener for screen-on and screen-off broadcasts, registered in onCreate and
	 * unregistered in onDestroy. Its static screenActionOn flag decides whether onResume, onPause
	 * and onStop enable or disable the engine.
	 */
	BroadcastReceiver mReceiver;
	Dictation dictation;
	private ImageButton	windReverse;
	private ImageButton windForward;
	private ImageButton windFastReverse;
	private ImageButton windFastForward;

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		new DictationLicenseCheckerCallback(isFinishing(), this);
		// Request code 2 matches the requests made here and in onCreate. Any denied permission
		// triggers a new request, unless it was refused for good, which closes the screen. Only
		// when all are granted does initialisation continue. Any other code, or an empty result,
		// ends the process.
		if (requestCode == 2 && grantResults.length > 0) {
			for (final int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					if (!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
							&& !shouldShowRequestPermissionRationale(Manifest.permission.MODIFY_AUDIO_SETTINGS)) {
						finish();
						return;
					}
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS}, 2);
					return;
				}
			}
			// Reached only when every entry is PERMISSION_GRANTED. For example, results {0, 0}
			// continue here, while {0, -1} leads to a new request or to finish.
			createInit();
		} else {
			System.exit(0);
		}
	}

	/**
	 * Must run after onCreate has found the buttons and loaded dictation, because it reads both.
	 * It builds the engine with this activity as listener, binds the text views and slider, then
	 * attaches the click listeners. A DictamusHandleException shows an error dialog and leaves the
	 * screen open; any other runtime failure goes to dismissActivityOnError.
	 */
	private void createInit() {
		try {
			engine = new AudioEngine(this, dictation, this);
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
			// Quick share stays disabled unless a default sharing-profile UUID is stored. In that
			// case addListeners never attaches its click handler.
			if (!p.contains("com.zenveno.dictation.application_" + PreferenceKeys.QUICKSHARINGUUID)) {
				quickShareButton.setEnabled(false);
			}

			description = (TextView) findViewById(R.id.dictationDescription);
			description.setText(dictation.getDescription());
			length = (TextView) findViewById(R.id.lengthText);
			position = (TextView) findViewById(R.id.positionText);
			slider = (DictationSeekBar) findViewById(R.id.seekBar1);
			slider.setOnSeekBarChangeListener(this);
			// The slider's max and progress are kept in deciseconds by updatePosition.
			slider.setBookmarks(dictation.getBookmarks());
			init();
			// Last step, so no click handler can reach engine before it has been built.
			addListeners();
		} catch (DictamusHandleException e) {
			Utils.showErrorDialog("Dictation error", e.getMessage(), this);
		} catch (RuntimeException e) {
			dismissActivityOnError(e);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Order matters here: wake lock and screen receiver first, then the layout, then the
		// dictation lookup, then the views that createInit and the listeners read. The engine is
		// only built here when both permissions are already held.
		super.onCreate(savedInstanceState);

		pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		wakelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "com.zenveno.Dictamus:wakelock");

		try {
			IntentFilter srfilter = new IntentFilter("android.intent.action.SCREEN_ON");
			srfilter.addAction("android.intent.action.SCREEN_OFF");
			mReceiver = new ScreenActionListener();
			// Unregistered only in onDestroy, so screen on and off events keep arriving while the
			// screen is paused.
			registerReceiver(mReceiver, srfilter);
			setContentView(R.layout.dictation11);
			DictationManager dm = new DictationManager(this);
			// The dictation is looked up by the UUID extra stored under
			// "com.zenveno.dictation.record_" + UUID. If the extras are missing, the resulting
			// RuntimeException goes to dismissActivityOnError.
			dictation = dm.getDictation(this.getIntent().getExtras().getString("com.zenveno.dictation.record_" + PreferenceKeys.UUID));
			if (dictation == null) {
				finish();
			}
			this.getIntent().getExtras().clear();
			playButton = (ImageButton) findViewById(R.id.playbutton);
			recordButton = (ImageButton) findViewById(R.id.recordingbutton);
			// Disabled while the static lock flag is set or the cached license result is READONLY.
			recordButton.setEnabled(isRecordButtonEnabled());
			quickShareButton = (ImageButton) findViewById(R.id.sharebutton);
			windForward = (ImageButton) findViewById(R.id.forwardbutton);
			windFastForward = (ImageButton) findViewById(R.id.fastforwardbutton);
			windReverse = (ImageButton) findViewById(R.id.backbutton);
			windFastReverse = (ImageButton) findViewById(R.id.fastbackbutton);

			// Press-and-hold winding: ACTION_DOWN starts winding forward and shows the play image,
			// and ACTION_UP resumes playback with the playing image. Returning false leaves the
			// event unconsumed, so the button's own touch handling still runs. The three listeners
			// below follow the same pattern.
			windForward.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(final View v, final MotionEvent event) {
					try {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							playButton.setImageResource(R.drawable.recordingplaybutton);
							engine.windFwd();
						} else if (MotionEvent.ACTION_UP == event.getAction()) {
							playButton.setImageResource(R.drawable.recordingplayingbutton);
							engine.play();
						}
					} catch (RuntimeException e) {
						dismissActivityOnError(e);
					}
					return false;
				}
			});

			// Same as the forward listener, but winds with windFwdFast.
			windFastForward.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(final View v, final MotionEvent event) {
					try {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							playButton.setImageResource(R.drawable.recordingplaybutton);
							engine.windFwdFast();
						} else if (MotionEvent.ACTION_UP == event.getAction()) {
							playButton.setImageResource(R.drawable.recordingplayingbutton);
							engine.play();
						}
					} catch (RuntimeException e) {
						dismissActivityOnError(e);
					}
					return false;
				}
			});
			// Same pattern, winding backwards with windRev.
			windReverse.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(final View v, final MotionEvent event) {
					try {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							playButton.setImageResource(R.drawable.recordingplaybutton);
							engine.windRev();
						} else if (MotionEvent.ACTION_UP == event.getAction()) {
							playButton.setImageResource(R.drawable.recordingplayingbutton);
							engine.play();
						}
					} catch (RuntimeException e) {
						dismissActivityOnError(e);
					}
					return false;
				}
			});
			// Same pattern, winding backwards with windRevFast.
			windFastReverse.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(final View v, final MotionEvent event) {
					try {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							playButton.setImageResource(R.drawable.recordingplaybutton);
							engine.windRevFast();
						} else if (MotionEvent.ACTION_UP == event.getAction()) {
							playButton.setImageResource(R.drawable.recordingplayingbutton);
							engine.play();
						}
					} catch (RuntimeException e) {
						dismissActivityOnError(e);
					}
					return false;
				}
			});
			lockButton = (ImageButton) findViewById(R.id.lockbutton);
			// Each click flips the static flag through lockScreen.
			lockButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					lockScreen(!locked);
				}
			});
			// The icon follows the static flag, which may still hold a value left by an earlier
			// instance.
			setLockButton();
			// Both permissions must be held. If either is missing, both are requested under code 2
			// and onRequestPermissionsResult continues from there.
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
					|| ActivityCompat.checkSelfPermission(this, Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS}, 2);
			} else {
				createInit();
			}
		} catch (DictamusHandleException e) {
			Utils.showErrorDialog("Dictation error", e.getMessage(), this);
		} catch (RuntimeException e) {
			dismissActivityOnError(e);
		}
	}

	/**
	 * Builds a dialog that back cannot dismiss. OK closes the screen. The neutral button opens a
	 * chooser for a support email carrying device fields, the version name and the stack trace of
	 * e.
	 */
	private void dismissActivityOnError(final RuntimeException e) {
		Builder builder = new Builder(DictationActivity.this);
		builder.setCancelable(false);
		builder.setTitle(R.string.error);
		builder.setMessage(R.string.errormessage);
		builder.setInverseBackgroundForced(true);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				DictationActivity.this.finish();
			}
		});
		builder.setNeutralButton(R.string.supportemail, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				final StringBuilder body = new StringBuilder();
				body.append("(Add your error description here.)\n\n");
				// The callers in this file pass exceptions caught in catch blocks, so the trace
				// section is filled.
				if (e != null) {
					String versionName = "";
					try {
						// If the lookup fails, versionName stays empty and the report is still
						// built.
						versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					} catch (final PackageManager.NameNotFoundException e1) {
						e1.printStackTrace();
					}
					final ByteArrayOutputStream baos = new ByteArrayOutputStream();
					try {
						// The stack trace is written into the in-memory buffer and appended after
						// the device lines.
						e.printStackTrace(new PrintStream(baos, true));
						body.append("\n");
						body.append("PLEASE DO NOT DELETE ANYTHING BELOW THIS LINE.\n");
						body.append("\n");
						body.append(
								"\nModel: " + android.os.Build.MODEL + "\nBrand: " + android.os.Build.BRAND + "\nManufacturer: "
								+ android.os.Build.MANUFACTURER + "\nDevice: " + android.os.Build.DEVICE + "\nAndroid Version: "
								+ android.os.Build.VERSION.RELEASE + "\nDictate + Connect Version: " + versionName + "\n");
						body.append(baos.toString());
						baos.close();
					} catch (final IOException e1) {
					}
				}
				/* Create the Intent */
				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				/* Fill it with Data */
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, Constants.SUPPORTMAIL);
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Error in Dictate + Connect");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body.toString());
				/* Send it off to the Activity-Chooser */
				startActivity(Intent.createChooser(emailIntent, "Send supportmail with:"));
			}
		});
		builder.show();
	}

	/**
	 * True only when the screen is unlocked and the license result is not READONLY. For example,
	 * unlocked with READONLY gives false.
	 */
	private boolean isRecordButtonEnabled() {
		return !locked && LicenseCheckResultHolder.licenseResult != LicenseResult.READONLY;
	}

	/**
	 * Updates the static flag, recomputes record-button enablement, hands the state to the
	 * dictation and refreshes the icon.
	 */
	private void lockScreen(final boolean lock) {
		locked = lock;
		recordButton.setEnabled(isRecordButtonEnabled());
		dictation.setLocked(lock);
		setLockButton();
	}

	private void setLockButton() {
		if (locked) {
			lockButton.setImageResource(R.drawable.lockedbutton);
		} else {
			lockButton.setImageResource(R.drawable.unlockedbutton);
		}
	}

	/**
	 * Runs from createInit and on every onResume. It acts only when no quick-share UUID is stored,
	 * and then disables the button whatever the later checks find. Nothing in this file ever
	 * re-enables quickShareButton, so once disabled it stays so for this screen.
	 */
	private void init() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(DictationActivity.this);
		if (!p.contains("com.zenveno.dictation.application_" + PreferenceKeys.QUICKSHARINGUUID)) {
			quickShareButton.setEnabled(false);
			String defaultValue = p.getString("com.zenveno.dictation.application_" + PreferenceKeys.QUICKSHARINGUUID, "");
			if (defaultValue.length() == 0) {
				quickShareButton.setEnabled(false);
			}

			Profile shareTo = Provider.getProfile(defaultValue, DictationActivity.this);

			if (shareTo == null) {
				quickShareButton.setEnabled(false);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		handler.removeCallbacks(positionUpdater);
		wakelock.release();
		// The null check stops a second onPause without an onResume in between from unregistering
		// twice, which would throw IllegalArgumentException.
		if (phoneBroadcastReceiver != null) {
			this.unregisterReceiver(phoneBroadcastReceiver);
			phoneBroadcastReceiver = null;
		}
		positionUpdater = null;
		resumed = false;
		new Thread() {
			@Override
			public void run() {
				// The wake lock may already have been released just above; the isHeld check avoids
				// releasing it a second time, and a lock held once onResume has run again is the
				// resumed screen's.
				if (wakelock.isHeld() && !resumed) {
					wakelock.release();
				}
				try {
					// The engine is disabled only while ScreenActionListener.screenActionOn is
					// set; otherwise it stays enabled across the pause.
					if (engine != null && !engine.getState().equals(AudioEngineState.DISABLED) && ScreenActionListener.screenActionOn) {
						engine.disable();
					}
				} catch (RuntimeException e) {
					dismissActivityOnError(e);
				}
			}
		}.start();

		super.onPause();
	}

	@Override
	protected void onStop() {
		if (positionUpdater != null && handler != null) {
			handler.removeCallbacks(positionUpdater);
		}
		positionUpdater = null;
		new Thread() {
			@Override
			public void run() {
				try {
					if (engine != null && !engine.getState().equals(AudioEngineState.DISABLED) && ScreenActionListener.screenActionOn) {
						engine.disable();
					}
				} catch (RuntimeException e) {
					dismissActivityOnError(e);
				}
			}
		}.start();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		new Thread() {
			@Override
			public void run() {
				if (engine != null && !engine.getState().equals(AudioEngineState.DISABLED)) {
					engine.disable();
				}
				try {
					DictationActivity.this.unregisterReceiver(mReceiver);
				} catch (IllegalArgumentException e) {

				}
			}
		}.start();
		super.onDestroy();
	}

	/**
	 * The quick-share handler is attached only while that button is enabled, so a disabled button
	 * never gets one.
	 */
	private void addListeners() {
		playButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Toggle: while PLAYING it pauses. In any other state it re-enables a disabled
				// engine, then plays. A DictamusHandleException here opens the support-email
				// dialog, which closes the screen either way.
				if (engine.getState().equals(AudioEngineState.PLAYING)) {
					try {
						playButton.setImageResource(R.drawable.recordingplaybutton);
						engine.pause();
					} catch (RuntimeException e) {
						dismissActivityOnError(e);
					}
				} else {
					try {
						if (engine.getState().equals(AudioEngineState.DISABLED)) {
							engine.enable();
						}
						playButton.setImageResource(R.drawable.recordingplayingbutton);
						recordButton.setImageResource(R.drawable.recordingrecordbutton);
						engine.play();
					} catch (DictamusHandleException e) {
						sendErrorEmail(e);
					}
				}
			}

		});

		recordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Same toggle for recording: RECORDING pauses, any other state starts recording
				// and resets the play icon.
				if (engine.getState().equals(AudioEngineState.RECORDING)) {
					recordButton.setImageResource(R.drawable.recordingrecordbutton);
					engine.pause();
				} else {
					recordButton.setImageResource(R.drawable.recordingrecordingbutton);
					playButton.setImageResource(R.drawable.recordingplaybutton);
					engine.record();
				}
			}
		});

		if (quickShareButton.isEnabled()) {
			quickShareButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// Pauses playback or recording first and restores the matching button image.
					if (engine.getState().equals(AudioEngineState.PLAYING)) {
						try {
							engine.pause();
							playButton.setImageResource(R.drawable.recordingplaybutton);
						} catch (RuntimeException e) {
							dismissActivityOnError(e);
						}
					} else if (engine.getState().equals(AudioEngineState.RECORDING)) {
						engine.pause();
						recordButton.setImageResource(R.drawable.recordingrecordbutton);
					}
					SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(DictationActivity.this);
					String defaultValue = p.getString("com.zenveno.dictation.application_" + PreferenceKeys.QUICKSHARINGUUID, "");
					// An empty stored value means no default profile, so nothing opens. Otherwise
					// SharingActivity gets both UUIDs, and SharingManager also shares a
					// one-element list through the looked-up profile.
					if (defaultValue.length() > 0) {
						Intent i = new Intent(DictationActivity.this, SharingActivity.class);
						i.putExtra("com.zenveno.dictation.record_" + PreferenceKeys.UUID, DictationActivity.this.dictation.getUuid());
						i.putExtra("com.zenveno.dictation.plugin_" + PreferenceKeys.UUID, defaultValue);
						startActivity(i);
						List<Dictation> dicts = new ArrayList<Dictation>();
						dicts.add(DictationActivity.this.dictation);
						Profile shareTo = Provider.getProfile(defaultValue, DictationActivity.this);
						new SharingManager(DictationActivity.this).shareDictsThroughProfile(dicts, shareTo);
					}
				}

			});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		// Sets resumed, takes the wake lock and registers the phone receiver before anything needs
		// the engine. Once the engine exists it applies a stored lock, starts the redraw loop and
		// rechecks quick share.
		super.onResume();
		try {
			resumed = true;
			if (!wakelock.isHeld()) {
				wakelock.acquire();
			}
			phoneStateFilter = new IntentFilter();
			phoneStateFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
			phoneBroadcastReceiver = new PhoneBroadcastReceiver(this);
			this.registerReceiver(phoneBroadcastReceiver, phoneStateFilter);
			// engine is null while creation waits at the permission request; once it is granted,
			// onResume runs again with the engine.
			if (engine == null) {
				return;
			}
			// Only honours screenActionOn. The check further down enables any still-disabled
			// engine whatever that flag says.
			if (engine.getState().equals(AudioEngineState.DISABLED) && ScreenActionListener.screenActionOn) {
				engine.enable();
			}

			lockButton = (ImageButton) findViewById(R.id.lockbutton);
			// Only sets the lock; an unlocked dictation does not clear a static lock left set
			// earlier.
			if (dictation.isLocked()) {
				lockScreen(true);
			}

			getIntent();
			if (engine.getState().equals(AudioEngineState.DISABLED)) {
				engine.enable();
			}
			// Removing any old runnable first keeps two redraw loops from running on handler at
			// once.
			if (positionUpdater != null) {
				handler.removeCallbacks(positionUpdater);
			}
			// Reposts itself after each redraw, so it repeats every updateInterval ms until
			// onPause or onStop removes it.
			positionUpdater = new Runnable() {
				@Override
				public void run() {
					updatePosition();
					handler.postDelayed(this, updateInterval);
				}
			};

			handler.post(positionUpdater);
			init();
		} catch (DictamusHandleException e) {
			sendErrorEmail(e);
		} catch (RuntimeException e) {
			dismissActivityOnError(e);
		}
	}

	@Override
	public void stateChangedTo(final AudioEngineState state, final WindingState windingState) {
		try {
			if (state.equals(AudioEngineState.IDLE)) {
				playButton.setImageResource(R.drawable.recordingplaybutton);
				recordButton.setImageResource(R.drawable.recordingrecordbutton);
			}
			updatePosition();
		} catch (RuntimeException e) {
			dismissActivityOnError(e);
		}
	}

	// Position and length are in deciseconds; shown as hh:mm:ss.d
	private void updatePosition() {
		setAudioLevelAndPeak(engine.getAudioLevel(), engine.getPeak());
		int curDsec = engine.getCurrentPosition();
		int curDsecTotal = engine.getCurrentLength();
		int dsec = curDsecTotal;
		int h = 0;
		int m = 0;
		int s = 0;
		// 36000 ds is one hour and 600 ds is one minute. For example, 37234 ds leaves 1234 after
		// one hour, then 34 after two minutes, and is shown as 01:02:03.4.
		while (dsec >= 36000) {
			dsec = dsec - 36000;
			h++;
		}
		while (dsec >= 600) {
			dsec = dsec - 600;
			m++;
		}
		s = dsec;

		dsec = curDsec;
		int hPos = 0;
		int mPos = 0;
		int sPos = 0;
		while (dsec >= 36000) {
			dsec = dsec - 36000;
			hPos++;
		}
		while (dsec >= 600) {
			dsec = dsec - 600;
			mPos++;
		}
		sPos = dsec;
		DecimalFormat df = new DecimalFormat("00");
		DecimalFormat dfda = new DecimalFormat("00.0");
		// "00.0" pads the seconds to two digits with one decimal, and dividing by 10 turns 34 ds
		// into 3.4 s.
		String display = df.format(h) + ":" + df.format(m) + ":" + dfda.format((double) s / 10);
		length.setText(display);
		display = df.format(hPos) + ":" + df.format(mPos) + ":" + dfda.format((double) sPos / 10);
		position.setText(display);
		// Max is set before progress so the new position is not clamped to an older, shorter max.
		slider.setMax(curDsecTotal);
		slider.setProgress(curDsec);
	}

	/**
	 * Lights bars 1 to level, turns the rest up to 20 off, then lights the peak bar on its own as
	 * a marker. For example, 0.3 and 0.52 light bars 1 to 6 plus bar 10, and bars 7 to 9 stay off.
	 */
	private void setAudioLevelAndPeak(final double audioLevel, final double peak) {
		int level = getLevel(audioLevel);
		int peakLevel = getLevel(peak);
		int i = 1;
		// i carries over, so the second loop starts right after the last lit bar.
		for (i = 1; i <= level; i++) {
			getImageView(i).setImageResource(getImageResource(i, true));
		}
		for (; i <= 20; i++) {
			getImageView(i).setImageResource(getImageResource(i, false));
		}
		if (peakLevel > 0) {
			getImageView(peakLevel).setImageResource(getImageResource(peakLevel, true));
		}
	}

	/**
	 * Maps bar index 1 to 20 to its lit or unlit drawable; any other index returns 0.
	 */
	private int getImageResource(final int i, final boolean on) {
		if (on) {
			switch (i) {
			case 1:
				return R.drawable.level_2x_1;
			case 2:
				return R.drawable.level_2x_2;
			case 3:
				return R.drawable.level_2x_3;
			case 4:
				return R.drawable.level_2x_4;
			case 5:
				return R.drawable.level_2x_5;
			case 6:
				return R.drawable.level_2x_6;
			case 7:
				return R.drawable.level_2x_7;
			case 8:
				return R.drawable.level_2x_8;
			case 9:
				return R.drawable.level_2x_9;
			case 10:
				return R.drawable.level_2x_10;
			case 11:
				return R.drawable.level_2x_11;
			case 12:
				return R.drawable.level_2x_12;
			case 13:
				return R.drawable.level_2x_13;
			case 14:
				return R.drawable.level_2x_14;
			case 15:
				return R.drawable.level_2x_15;
			case 16:
				return R.drawable.level_2x_16;
			case 17:
				return R.drawable.level_2x_17;
			case 18:
				return R.drawable.level_2x_18;
			case 19:
				return R.drawable.level_2x_19;
			case 20:
				return R.drawable.level_2x_20;
			}
		} else {
			switch (i) {
			case 1:
				return R.drawable.level_off_2x_1;
			case 2:
				return R.drawable.level_off_2x_2;
			case 3:
				return R.drawable.level_off_2x_3;
			case 4:
				return R.drawable.level_off_2x_4;
			case 5:
				return R.drawable.level_off_2x_5;
			case 6:
				return R.drawable.level_off_2x_6;
			case 7:
				return R.drawable.level_off_2x_7;
			case 8:
				return R.drawable.level_off_2x_8;
			case 9:
				return R.drawable.level_off_2x_9;
			case 10:
				return R.drawable.level_off_2x_10;
			case 11:
				return R.drawable.level_off_2x_11;
			case 12:
				return R.drawable.level_off_2x_12;
			case 13:
				return R.drawable.level_off_2x_13;
			case 14:
				return R.drawable.level_off_2x_14;
			case 15:
				return R.drawable.level_off_2x_15;
			case 16:
				return R.drawable.level_off_2x_16;
			case 17:
				return R.drawable.level_off_2x_17;
			case 18:
				return R.drawable.level_off_2x_18;
			case 19:
				return R.drawable.level_off_2x_19;
			case 20:
				return R.drawable.level_off_2x_20;
			}
		}
		return 0;
	}

	/**
	 * Looks up the bar's ImageView by id on every call; values outside 1 to 20 give null.
	 */
	private ImageView getImageView(final int level) {
		switch (level) {
		case 1:
			return (ImageView) findViewById(R.id.level1);
		case 2:
			return (ImageView) findViewById(R.id.level2);
		case 3:
			return (ImageView) findViewById(R.id.level3);
		case 4:
			return (ImageView) findViewById(R.id.level4);
		case 5:
			return (ImageView) findViewById(R.id.level5);
		case 6:
			return (ImageView) findViewById(R.id.level6);
		case 7:
			return (ImageView) findViewById(R.id.level7);
		case 8:
			return (ImageView) findViewById(R.id.level8);
		case 9:
			return (ImageView) findViewById(R.id.level9);
		case 10:
			return (ImageView) findViewById(R.id.level10);
		case 11:
			return (ImageView) findViewById(R.id.level11);
		case 12:
			return (ImageView) findViewById(R.id.level12);
		case 13:
			return (ImageView) findViewById(R.id.level13);
		case 14:
			return (ImageView) findViewById(R.id.level14);
		case 15:
			return (ImageView) findViewById(R.id.level15);
		case 16:
			return (ImageView) findViewById(R.id.level16);
		case 17:
			return (ImageView) findViewById(R.id.level17);
		case 18:
			return (ImageView) findViewById(R.id.level18);
		case 19:
			return (ImageView) findViewById(R.id.level19);
		case 20:
			return (ImageView) findViewById(R.id.level20);
		}
		return null;
	}

	/**
	 * Scales a 0 to 1 value to 0 to 20 bars by rounding. For example, 0.33 gives round(6.6) = 7,
	 * and 0.02 gives 0, which means no lit bars and no peak marker.
	 */
	private int getLevel(final double num) {
		return (int) Math.round(num * 20);
	}

	@Override
	public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
		if (!fromUser) {
			return;
		}
		// progress is in deciseconds, since updatePosition sets the slider max to the length in
		// deciseconds.
		engine.setPositionDsec(progress);
		updatePosition();
	}

	@Override
	public void onStartTrackingTouch(final SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(final SeekBar seekBar) {
	}

	@Override
	public void phoneCall() {
		finish();
	}

	/**
	 * Shows a dialog titled with the error message. Its positive button sends a support email with
	 * device lines, the error message and its details. Both buttons dismiss the static dialog and
	 * close the screen.
	 */
	private void sendErrorEmail(final DictamusHandleException ex) {
		Builder builder = new Builder(this);
		builder.setPositiveButton(R.string.supportemail, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				String versionName = "";
				try {
					versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} catch (final PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				StringBuilder b = new StringBuilder();
				b.append(
						"\nModel: " + android.os.Build.MODEL + "\nBrand: " + android.os.Build.BRAND + "\nManufacturer: " + android.os.Build.MANUFACTURER
								+ "\nDevice: " + android.os.Build.DEVICE + "\nAndroid Version: " + android.os.Build.VERSION.RELEASE
								+ "\nDictate + Connect Version: " + versionName + "\n");
				String deviceInfo = b.toString();
				// Each part ends in a newline so the device lines, message and details stay on
				// separate lines of the email.
				String msg = ex.getErrorMessage() + "\n";
				String det = ex.getDetails() + "\n";
				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, Constants.SUPPORTMAIL);
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Error in Dictate + Connect");
				b = new StringBuilder();
				b.append("(Add your error description here.)\n\n\n");
				b.append("PLEASE DO NOT DELETE ANYTHING BELOW THIS LINE.\n\n");
				b.append(deviceInfo);
				b.append(msg);
				b.append(det);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, b.toString());
				startActivity(Intent.createChooser(emailIntent, "Send supportmail with:"));
				alertDialog.dismiss();
				alertDialog = null;
				finish();
			}

		});
		builder.setNegativeButton(this.getText(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				alertDialog.dismiss();
				alertDialog = null;
				finish();
			}
		});
		builder.setTitle(ex.getErrorMessage());
		builder.setMessage(ex.getErrorMessage());
		alertDialog = builder.create();
		alertDialog.show();
	}
}
