/*
 * Records microphone audio into files on disk and plays it back, moving between a disabled state,
 * an idle state, recording and playing. Audio passes through a five-slice window (sliceBuffer)
 * over the whole recording, which is kept aligned with the current frame position. enable() opens
 * the dictation's files, restores position, length and window from the Dictation, builds the
 * recorder and player, and starts a thread that loops recordStep(). Playback runs playStep() in an
 * AsyncTask, and winding moves the position on a Handler timer. These threads share positions,
 * state and the window under the engine's monitor; disable() undoes enable().
 */
package com.zenveno.dictation.core;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zenveno.dictation.core.exception.DictamusHandleException;
import com.zenveno.dictation.licensing.LicenseCheckResultHolder;
import com.zenveno.dictation.licensing.LicenseResult;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.receivers.PhoneBroadcastReceiver;
import com.zenveno.dictation.receivers.PhoneReceiver;
import com.zenveno.dictation.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;

/*
 * AudioEngine
 * 
 * Handles audio recording and playback of a dictation.
 * 
 * Recording runs in a separate thread, playback in an AsyncTask.
 * State changes are reported to the listener through a handler
 * (see StateUpdater class).
 */

public class AudioEngine implements PhoneReceiver {
	
	/**
	 * Ring of the last 20 meter levels, read by getPeak(). These three fields are static, so every
	 * engine instance shares them.
	 */
	private static int kLevelCount = 20;
	private static double[] levels = new double[kLevelCount];
	private static int currentLevelIndex = 0;
	
	/**
	 * SLICEFRAMES is assigned in the constructor as SAMPLERATE * SLICELENGTH. For example, at
	 * 16000 Hz a slice is 32000 frames, and a file of FILESLICES slices holds 4,800,000 frames
	 * (9,600,000 bytes, 300 s).
	 */
	public static final int SLICELENGTH = 2; // in s
	public static int SLICEFRAMES /* in frames */;
	public static final int FILESLICES = 150;
	
	/**
	 * The window holds this many consecutive slices, starting at slice leftSlice of the recording.
	 * The current position is kept near its middle slice.
	 */
	private static final int SLICEBUFFERSLICES = 5; // will be preloaded
	
	/**
	 * These three arrays are allocated in enable() with the buffer sizes returned by the platform,
	 * and set to null in disable().
	 */
	short[] audioBufferTemp;
	private short[] audioInBuffer;
	private short[] audioOutSilence;
	
	/**
	 * Current position and recorded length are absolute frame indexes across all files.
	 * rewriteFrames counts frames before the current position that the next remembered write must
	 * write again, after checkForSound moved audio backwards.
	 */
	private int audioCurrentFramePosition; // in frames
	private int audioCurrentFrameCount; // in frames
	private final int audioCurrentMaxFrameCount;
	private int rewriteFrames = 0;
	
	/**
	 * Static and shared by all instances. Set from the dictation in the constructor, and forced to
	 * 8000 in enable() when bluetoothMode is set.
	 */
	private static int SAMPLERATE;
	
	private AudioRecord recorder;
	private AudioTrack player;
	private int recBufferSize;
	private int playBufferSize;
	
	private final Context context;
	private final AudioEngineListener listener;
	private final Dictation dictation;
	
	private RecorderThread recorderThread;
	private AsyncPlayerTask playerTask;
	
	private AudioEngineState state;
	private WindingState windingState;
	private final Handler handler; // posts state changes and winding steps
	/**
	 * Calls wind() when posted. wind() reposts it every 300 ms until windingState is NONE.
	 */
	private final Runnable windingTimer;
	private static int WINDINGSPEED = 4;
	private static int WINDINGSPEEDFAST = 10;
	private static double WINDINGDURATION = 0.3; // in s
	private int windingStepFrames;
	private final short[] sliceBuffer;
	private double gain;
	
	/**
	 * VARThreshold is compared with the mean absolute sample value over a detection window of
	 * VARDetectionTime. At 16000 Hz the window is round(480.0) = 480 frames, so the threshold sum
	 * is 960000. The delay is 9600 frames.
	 */
	private static final int VARThreshold = 2000;
	private static final float defaultVARDelay = 0.6f; // in s
	private static final float VARDetectionTime = 0.03f; // in s
	private boolean voiceActivation;
	private int lastSoundFrame;
	
	// gain
	private static final double GAIN_BASE = 3.0;
	
	private boolean varPause; // true if paused because of silence
	/**
	 * Read only in enable(), so it must be set before enabling to take effect.
	 */
	private boolean bluetoothMode;
	
	/**
	 * Entry i holds slices i*FILESLICES up to (i+1)*FILESLICES-1 of the recording. Files are
	 * appended by addAudioFile() and closed and cleared in disable().
	 */
	LinkedList<RandomAccessFile> files = new LinkedList<RandomAccessFile>();
	private PhoneBroadcastReceiver phoneBroadcastReceiver;
	/**
	 * Index of the recording slice held at sliceBuffer[0]. Every offsetInSlices() call depends on
	 * it, so it must change only together with the buffer contents.
	 */
	private int leftSlice;
	private double lastAudioLevel = 0;
	
	/**
	 * enable() moves DISABLED to IDLE and disable() moves IDLE to DISABLED. record(), play() and
	 * pause() move between IDLE, RECORDING and PLAYING.
	 */
	public enum AudioEngineState {
		DISABLED, IDLE, RECORDING, PLAYING
	}
	
	/**
	 * A direction other than NONE is set only by startWinding(), always together with PLAYING.
	 */
	public static enum WindingState {
		NONE, FORWARD, REVERSE, FORWARD_FAST, REVERSE_FAST
	}
	
	/**
	 * Reads the sample rate from the dictation into the static fields, so constructing a second
	 * engine changes SAMPLERATE and SLICEFRAMES for every instance. The Handler is bound to the
	 * looper of the constructing thread, so listener callbacks and winding ticks run there.
	 */
	public AudioEngine(AudioEngineListener listener, Dictation dictation, Context context) {
		
		this.listener = listener;
		this.dictation = dictation;
		this.dictation.setAsync(true);
		SAMPLERATE = dictation.getSamplingrate();
		
		SLICEFRAMES = AudioEngine.SAMPLERATE * SLICELENGTH;
		// The window is sized once, at the constructor's rate. For example, 16000 * 5 * 2 = 160000
		// shorts.
		sliceBuffer = new short[AudioEngine.SAMPLERATE * SLICEBUFFERSLICES * SLICELENGTH];
		
		if (Utils.isFreeVersion(context) == true) {
			// 30 seconds for free version
			audioCurrentMaxFrameCount = AudioEngine.SAMPLERATE * 60 / 2;
		} else {
			audioCurrentMaxFrameCount = 952560000;
		}
		
		handler = new Handler();
		this.context = context;
		
		state = AudioEngineState.DISABLED;
		
		audioCurrentFrameCount = 0;
		audioCurrentFramePosition = 0;
		windingTimer = new Runnable() {
			
			@Override
			public void run() {
				wind();
			}
		};
	}
	
	public synchronized void setupForDict(String filename) {
	}
	
	public synchronized boolean enable() {
		
		if (bluetoothMode == true) {
			SAMPLERATE = 8000;
		}
		
		// Throws IllegalStateException unless the engine is DISABLED, before any file, receiver or
		// audio object is created.
		transitionState(AudioEngineState.DISABLED, AudioEngineState.IDLE);
		this.dictation.checkDictationFiles();
		
		this.phoneBroadcastReceiver = new PhoneBroadcastReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.PHONE_STATE");
		context.registerReceiver(phoneBroadcastReceiver, filter);
		
		// Files must be open before resetSlices() below, because loadSlice() reads from them.
		// Position, length and leftSlice must also be restored by then.
		int filecount = this.dictation.getFilecount();
		for (int i = 0; i < filecount; ++i) {
			addAudioFile();
		}
		
		// set dict samplingrate for browser info
		dictation.setSamplingrate(SAMPLERATE);
		
		// restore the position where the last action occured
		audioCurrentFramePosition = dictation.getCurrentPosition();
		
		// restore current recording length
		audioCurrentFrameCount = dictation.getCurrentLength();
		
		// restore slices
		leftSlice = dictation.getLeftSlice();
		
		// open files
		if (files.size() == 0) {
			// Ensures allSlices is at least FILESLICES, so the window bounds computed from
			// files.size() are valid.
			addAudioFile();
		}
		
		resetSlices();
		
		recBufferSize = AudioRecord.getMinBufferSize(SAMPLERATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		
		playBufferSize = AudioTrack.getMinBufferSize(SAMPLERATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		
		// getMinBufferSize returns a negative error code when it cannot give a size. The code then
		// falls back to 2048 bytes for rates of 16000 and above, and 1024 otherwise.
		if (recBufferSize <= 0) {
			if (SAMPLERATE >= 16000) {
				recBufferSize = 2048;
			} else if (SAMPLERATE >= 32000) {
				recBufferSize = 4096;
			} else {
				recBufferSize = 1024;
			}
		}
		
		if (playBufferSize <= 0) {
			playBufferSize = recBufferSize * 2;
		}
		
		try {
			recorder = new AudioRecord(AudioSource.MIC, SAMPLERATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, recBufferSize);
		} catch (IllegalArgumentException e) {
			throw new DictamusHandleException("Error initialising sound engine", e);
		}
		
		// The platform may set up a recorder at a rate other than the one requested. Positions are
		// converted to seconds with SAMPLERATE, so a mismatch is treated as a failure.
		if (recorder.getSampleRate() != SAMPLERATE) {
			throw new DictamusHandleException("Error initialising sound engine. Samplerate should be "
					+ SAMPLERATE + " but it is " + recorder.getSampleRate());
		}
		
		try {
			player = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLERATE,
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, playBufferSize,
					AudioTrack.MODE_STREAM);
		} catch (IllegalArgumentException e) {
			throw new DictamusHandleException("Error initialising sound engine", e);
		}
		
		if (player.getSampleRate() != SAMPLERATE) {
			throw new DictamusHandleException("Error initialising sound engine. Samplerate should be "
					+ SAMPLERATE + " but it is " + player.getSampleRate());
		}
		
		// If either object failed to initialise, both are released and nulled before throwing, so
		// disable() will not stop them.
		if (recorder.getState() == AudioRecord.STATE_INITIALIZED &&
				player.getState() == AudioTrack.STATE_INITIALIZED) {
			// ok
		} else {
			recorder.release();
			player.release();
			
			int tempState = recorder.getState();
			recorder = null;
			player = null;
			throw new DictamusHandleException("Could not initialize recorder with samplerate " + SAMPLERATE + " State is " + tempState);
		}
		
		// The preference is stored as a string. A value that cannot be parsed leaves level 0.
		int gainValue = 0;
		try {
			gainValue = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
					.getString("com.zenveno.dictation.application_" + PreferenceKeys.GAIN_LEVEL,
							"0"));
		} catch (NumberFormatException e) {
			// keep default gain level
		}
		
		gain = GAIN_BASE;
		
		// Each level scales GAIN_BASE by 10^(level/2). Level 1 gives 3 * 3.162 ≈ 9.49, level -2
		// gives 0.3, and values outside -2..2 keep 3.0.
		switch (gainValue) {
		case -2:
			gain *= Math.pow(10, -1);
			break;
		case -1:
			gain *= Math.pow(10, -0.5);
			break;
		case 0:
			// no change
			break;
		case 1:
			gain *= Math.pow(10, 0.5);
			break;
		case 2:
			gain *= Math.pow(10, 1);
			break;
		}
		
		voiceActivation = PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("com.zenveno.dictation.application_" + PreferenceKeys.VOICE_ACTIVATION, true);
		
		audioInBuffer = new short[recBufferSize];
		audioOutSilence = new short[playBufferSize];
		audioBufferTemp = new short[playBufferSize];
		
		// Frames per winding step. At 16000 Hz this is 4800.
		windingStepFrames = (int)(WINDINGDURATION * SAMPLERATE);
		
		// Recording and playback are started here and run until disable(). The recorder thread
		// reads all the time, and recordStep() discards the data unless the state is RECORDING.
		recorder.startRecording();
		
		player.play();
		
		recorderThread = new RecorderThread();
		recorderThread.start();
		
		return true;
	}
	
	/**
	 * The state change happens under the lock. The thread join happens outside it, because
	 * recordStep() takes the same monitor and would otherwise wait forever. Throws
	 * IllegalStateException if the engine is not enabled.
	 */
	public void disable() {
		
		synchronized(this) {
			if (state == AudioEngineState.RECORDING || state == AudioEngineState.PLAYING) {
				pause();
			}
			
			transitionState(AudioEngineState.IDLE, AudioEngineState.DISABLED);
		}
		
		this.dictation.setAsync(false);
		
		if (recorderThread != null) {
			recorderThread.running = false;
		}
		try {
			if (recorderThread != null) {
				recorderThread.join();
			}
		} catch (InterruptedException e) {
			// silently ignore
		}
		
		if (recorder != null) {
			if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
				recorder.stop();
			}
			recorder.release();
			recorder = null;
		}
		if (player != null) {
			if (player.getState() == AudioTrack.STATE_INITIALIZED) {
				player.stop();
			}
			player.release();
			player = null;
		}
		
		if (audioInBuffer != null) {
			audioInBuffer = null;
		}
		if (audioOutSilence != null) {
			audioOutSilence = null;
		}
		if (audioBufferTemp != null) {
			audioBufferTemp = null;
		}
		
		for (final RandomAccessFile file : files) {
			try {
				file.close();
			} catch (IOException e) {
				// ignore that
			}
		}
		// enable() opens the files again from the start of the list.
		files.clear();
		
		// Unregistering a receiver that is not registered throws, and that exception is ignored
		// here.
		try {
			context.unregisterReceiver(phoneBroadcastReceiver);
		} catch (RuntimeException e) {
			// silently ignore
		}
	}
	
	public synchronized AudioEngineState getState() {
		return state;
	}
	
	public boolean getVARPaused() {
		return varPause;
	}
	
	/**
	 * Returns the position in deciseconds, frames * 10 / SAMPLERATE. For example, 24000 frames at
	 * 16000 Hz gives 15, which is 1.5 s.
	 */
	public synchronized int getCurrentPosition() {
		return audioCurrentFramePosition * 10 / SAMPLERATE;
	}
	
	/**
	 * Same value without taking the monitor. The value can come from the middle of an update by
	 * the recorder or player thread.
	 */
	public int getCurrentPositionUnsync() {
		return audioCurrentFramePosition * 10 / SAMPLERATE;
	}
	
	public synchronized int getCurrentLength() {
		return audioCurrentFrameCount * 10 / SAMPLERATE;
	}
	
	public int getCurrentLengthUnsync() {
		return audioCurrentFrameCount * 10 / SAMPLERATE;
	}
	
	/**
	 * Inverse of getCurrentPosition. For example, 15 dsec at 16000 Hz gives 24000 frames.
	 */
	public void setPositionDsec(int dsec) {
		setPosition(dsec * SAMPLERATE / 10);
	}
	
	/**
	 * Clamps to the range 0 up to the recorded length, saves the new position to the dictation,
	 * then moves the window so that later reads at the position stay within sliceBuffer.
	 */
	public synchronized void setPosition(int framePosition) {
		if (framePosition > audioCurrentFrameCount) {
			framePosition = audioCurrentFrameCount;
		}
		if (framePosition < 0) {
			framePosition = 0;
		}
		audioCurrentFramePosition = framePosition;
		
		this.dictation.setCurrentPosition(audioCurrentFramePosition);
		
		// check slices
		checkSlicePosition(false);
	}
	
	/**
	 * Throws unless the current state is oldState. This enforces the enable/disable order.
	 */
	private synchronized void transitionState(
			AudioEngineState oldState,
			AudioEngineState newState) {
		
		if (state != oldState) {
			throw new IllegalStateException("Cannot transition from " + oldState + " to " + newState
					+ ", current state is " + state);
		}
		
		setState(newState);
	}
	
	/**
	 * Holds the values of one change, so the listener sees each change as it was made, even if a
	 * later change happens before run().
	 */
	private class StateUpdater implements Runnable {
		
		AudioEngineState newState;
		WindingState newWindingState;
		
		public StateUpdater(AudioEngineState newState, WindingState newWindingState) {
			
			this.newState = newState;
			this.newWindingState = newWindingState;
		}
		
		@Override
		public void run() {
			listener.stateChangedTo(newState, newWindingState);
		}
	}
	
	/**
	 * Any real change resets varPause and the meter, and cancels a running player task. play()
	 * therefore has to create its task after calling setState. Listeners are notified
	 * asynchronously through the handler.
	 */
	private synchronized void setState(AudioEngineState newState, WindingState newWindingState) {
		
		// ignore unnecessary state changes
		if (state == newState && this.windingState == newWindingState) {
			return;
		}
		
		state = newState;
		windingState = newWindingState;
		
		Log.v("AudioEngine", "State change: " + newState + "/" + newWindingState);
		varPause = false;
		
		resetAudioLevels();
		
		if (playerTask != null) {
			playerTask.cancel(true);
			playerTask = null;
		}
		
		// listener callback runs on the handler's thread
		handler.post(new StateUpdater(newState, newWindingState));
	}
	
	/**
	 * Largest of the last 20 levels, in the range 0 to 1.
	 */
	public double getPeak() {
		double maxValue = 0;
		for (double d : levels) {
			if (d > maxValue) {
				maxValue = d;
			}
		}
		return maxValue;
	}
	
	public double getAudioLevel() {
		return lastAudioLevel;
	}
	
	private void resetAudioLevels() {
		lastAudioLevel = 0;
		for (int i = 0; i < levels.length; ++i) {
			levels[i] = 0;
		}
	}
	
	private void setState(AudioEngineState newState) {
		setState(newState, WindingState.NONE);
	}
	
	/**
	 * Returns silently under a read-only license. Each start of recording from another state
	 * increases the dictation version and restarts silence tracking at the current position.
	 */
	public void record() {
		
		synchronized(this) {
			if (LicenseCheckResultHolder.licenseResult == LicenseResult.READONLY) {
				return;
			}
			
			this.dictation.setAsync(true);
			
			if (state == AudioEngineState.DISABLED) {
				throw new IllegalStateException("Cannot dictation in state " + (state));
			}
			
			// nop if already dictating
			if (state == AudioEngineState.RECORDING) {
				return;
			}
			
			increaseVersion();
			lastSoundFrame = audioCurrentFramePosition;
			lastAudioLevel = 0;
			resetAudioLevels();
			currentLevelIndex = 0;
			setState(AudioEngineState.RECORDING);
		}
	}
	
	/**
	 * From winding (PLAYING with a direction), this becomes normal playback. setState clears the
	 * direction, so the next wind() tick stops the timer.
	 */
	public void play() {
		
		synchronized(this) {
		if (state == AudioEngineState.DISABLED) {
			throw new IllegalStateException("Cannot play in state " + (state));
		}
		
		// nop if already playing, so the running player task stays the one pause() cancels
		if (state == AudioEngineState.PLAYING && windingState == WindingState.NONE) {
			return;
		}
		
		setState(AudioEngineState.PLAYING);
		
		playerTask = new AsyncPlayerTask();
		playerTask.execute(this);
		}
	}
	
	public void pause() {
		
		synchronized(this) {
		// Runs before the state checks, so it also happens when the engine is already idle or
		// disabled.
		this.dictation.setAsync(false);
		
		if (state == AudioEngineState.DISABLED) {
			throw new IllegalStateException("Cannot pause in state " + (state));
		}
		
		// nop if already idle
		if (state == AudioEngineState.IDLE) {
			return;
		}
		
		setState(AudioEngineState.IDLE);
		}
	}
	
	/**
	 * recordStep() blocks in AudioRecord.read, so the loop notices running=false only after the
	 * current read returns.
	 */
	private class RecorderThread extends Thread {
		
		boolean running = true;
		
		@Override
		public void run() {
			while (running) {
				recordStep();
			}
		}
	}
	
	/**
	 * The four wind methods share one path and differ only in direction.
	 */
	public synchronized void windRev() {
		
		startWinding(WindingState.REVERSE);
	}
	
	public synchronized void windRevFast() {
		
		startWinding(WindingState.REVERSE_FAST);
	}
	
	public synchronized void windFwd() {
		
		startWinding(WindingState.FORWARD);
	}
	
	public synchronized void windFwdFast() {
		
		startWinding(WindingState.FORWARD_FAST);
	}
	
	/**
	 * Each 300 ms tick moves the position by a fixed number of frames. At 16000 Hz the step is
	 * 4800, so FORWARD moves +14400, REVERSE -24000, FORWARD_FAST +43200 and REVERSE_FAST -52800.
	 * setPosition() clamps the result to the recording.
	 */
	private synchronized void wind() {
		
		if (windingState == WindingState.NONE) {
			handler.removeCallbacks(windingTimer);
			return;
		}
		
		int mod = 0;
		if (windingState == WindingState.REVERSE) {
			mod = -(WINDINGSPEED + 1) * windingStepFrames;
		}
		if (windingState == WindingState.FORWARD) {
			mod = (WINDINGSPEED - 1) * windingStepFrames;
		}
		
		if (windingState == WindingState.REVERSE_FAST) {
			mod = -(WINDINGSPEEDFAST + 1) * windingStepFrames;
		}
		if (windingState == WindingState.FORWARD_FAST) {
			mod = (WINDINGSPEEDFAST - 1) * windingStepFrames;
		}
		
		Log.v("AudioEngine", "Moving position by " + mod + " frames");
		setPosition(audioCurrentFramePosition + mod);
		
		// One tick chain at a time: a press within 300 ms of the last one replaces its pending tick.
		handler.removeCallbacks(windingTimer);
		handler.postDelayed(windingTimer, 300);
	}
	
	/**
	 * Stops playback or recording first, and returns if the engine is disabled. Winding only moves
	 * the position: setState with a direction starts no player task. Forward winding at the end of
	 * the recording does nothing.
	 */
	private synchronized void startWinding(WindingState direction) {
		Log.v("AudioEngine", "Start winding: " + direction);
		if (this.state == AudioEngineState.PLAYING) {
			pause();
		}
		if (this.state == AudioEngineState.RECORDING) {
			pause();
		}
		if (this.state != AudioEngineState.IDLE) {
			return;
		}
		// fwd: nothing to do at the end of the recording
		if (audioCurrentFramePosition >= audioCurrentFrameCount
				&& direction != WindingState.REVERSE && direction != WindingState.REVERSE_FAST) {
			return;
		}
		
		setState(AudioEngineState.PLAYING, direction);
		if (windingState != WindingState.NONE) {
			wind();
		}
	}
	
	// returns the number of new frames to keep; with voice activation,
	// silence longer than the VAR delay is cut out
	private int checkForSound(int framesToCheck) {
		
		double avg = 0;
		int endFrame = audioCurrentFramePosition + framesToCheck;
		
		// length of the detection window in frames
		int LATENCYSAMPLES = Math.round(SAMPLERATE * VARDetectionTime);
		
		// Voice activation starts only once endFrame exceeds the window length, so the window
		// never starts before frame 0. Otherwise the mean level of the new frames is measured and
		// all of them are kept.
		if (voiceActivation == true && endFrame > LATENCYSAMPLES) {
			double detectionSum = 0;
			
			// check the detection window at the end of the new frames first
			for (int i = 0; i < LATENCYSAMPLES; ++i) {
				// The window covers the last LATENCYSAMPLES frames ending at endFrame. It can
				// reach back before the current position into audio that is already written, which
				// is still held in sliceBuffer.
				detectionSum += Math.abs(sliceBuffer[offsetInSlices(endFrame - LATENCYSAMPLES + i, framesToCheck)]);
			}
			
			double thresholdSum = VARThreshold * LATENCYSAMPLES;
			avg = detectionSum / LATENCYSAMPLES;
			avg /= Short.MAX_VALUE;
			if (detectionSum > thresholdSum) {
				
				setCurrentAudioLevel(avg);
				
				lastSoundFrame = audioCurrentFramePosition;
				
				varPause = false;
				return framesToCheck;
			}
			
			// slide the detection window backwards over the new frames
			// until a peak is found
			int peakEndFrame = endFrame;
			int peakStartFrame = peakEndFrame - LATENCYSAMPLES;
			boolean soundFound = false;
			
			// Slides the window back one frame at a time, until its end reaches the current
			// position. The frame at the new peakEndFrame leaves the sum and the frame at
			// peakStartFrame enters it.
			while (peakEndFrame > audioCurrentFramePosition && peakEndFrame > LATENCYSAMPLES && soundFound == false) {
				
				--peakEndFrame;
				--peakStartFrame;
				
				detectionSum -= Math.abs(sliceBuffer[offsetInSlices(peakEndFrame, framesToCheck)]);
				detectionSum += Math.abs(sliceBuffer[offsetInSlices(peakStartFrame, framesToCheck)]);
				if (detectionSum > thresholdSum) {
					soundFound = true;
					avg = detectionSum / LATENCYSAMPLES;
					avg /= Short.MAX_VALUE;
					setCurrentAudioLevel(avg);
					lastSoundFrame = peakEndFrame;
				}
			}
			
			if (soundFound == true) {
				varPause = false;
				return framesToCheck;
			}
			
			// it's quiet enough to stop
			setCurrentAudioLevel(avg);
			
			int gapWindow = Math.round(SAMPLERATE * defaultVARDelay);
			
			// silence beyond the VAR delay: move the latest detection window
			// back and drop the silent frames
			int gap = endFrame - lastSoundFrame;
			// Trace at 16000 Hz: window 480, delay 9600, position 20000, 512 new frames, last
			// sound at 10000. endFrame is 20512 and the gap 10512 gives copyLength 912 (cap 992),
			// so firstCopiedFrame is 19600 and overwrittenStartFrame 19120. rewriteFrames becomes
			// 880, frames 20032..20511 move to 19120..19599, and keptFrames is -400, so 0 new
			// frames are kept.
			if (gap > gapWindow) {
				int copyLength = gap - gapWindow;
				
				if (copyLength > LATENCYSAMPLES + framesToCheck) {
					copyLength = LATENCYSAMPLES + framesToCheck;
				}
				
				int firstCopiedFrame = endFrame - copyLength;
				
				int overwrittenStartFrame = firstCopiedFrame - LATENCYSAMPLES;
				
				// frames already written to disk have to be rewritten
				int overwriteLength = audioCurrentFramePosition - overwrittenStartFrame;
				if (overwriteLength > 0 && overwriteLength > rewriteFrames) {
					rewriteFrames = overwriteLength;
				}
				
				// The move is skipped when the target window would start before frame 0 or lies
				// past the length cap. varPause is set in either case.
				if (firstCopiedFrame >= LATENCYSAMPLES && firstCopiedFrame < audioCurrentMaxFrameCount) {
					
					System.arraycopy(sliceBuffer, offsetInSlices(copyLength + overwrittenStartFrame, LATENCYSAMPLES),
							sliceBuffer, offsetInSlices(overwrittenStartFrame, LATENCYSAMPLES), LATENCYSAMPLES);
					
					int keptFrames = firstCopiedFrame - audioCurrentFramePosition;
					if (keptFrames < 0) {
						keptFrames = 0;
					}
					
					if (keptFrames <= framesToCheck) {
						framesToCheck = keptFrames;
					}
				}
				
				varPause = true;
				return framesToCheck;
			}
		} else {
			// calculate levels
			for (int i = 0; i < framesToCheck; ++i) {
				avg += Math.abs(sliceBuffer[offsetInSlices(audioCurrentFramePosition + i, framesToCheck)]);
			}
			avg /= framesToCheck;
			avg /= Short.MAX_VALUE;
			
			setCurrentAudioLevel(avg);
		}
		varPause = false;
		return framesToCheck;
	}
	
	/**
	 * Maps a mean level p in 0..1 with log10(9p+1), so 0 maps to 0, 0.1 to about 0.279, and 1 to
	 * 1. The result is also stored in the ring.
	 */
	private void setCurrentAudioLevel(double peak) {
		
		lastAudioLevel = peak;
		
		// map to a logarithmic scale between 0 and 1
		double newPeakCalculated = Math.log10((peak * 9) + 1);
		
		if (newPeakCalculated < 0) {
			newPeakCalculated = 0;
		} else if (newPeakCalculated > 1) {
			newPeakCalculated = 1;
		}
		
		lastAudioLevel = newPeakCalculated;
		levels[currentLevelIndex] = newPeakCalculated;
		
		currentLevelIndex = (currentLevelIndex + 1) % kLevelCount;
	}
	
	private void recordStep() {
		
		// recBufferSize is in bytes and the buffer holds 16-bit samples. For example, 2048 bytes
		// gives 1024 frames per read.
		int recordBufferLength = recBufferSize / 2;
		
		// reading stays outside the synchronized block so that it doesn't
		// block state changes
		int read = recorder.read(audioInBuffer, 0, recordBufferLength);
		int withoutPause = 0;

		// read errors are ignored
		if (read < 0) {
			return;
		}
		
		boolean synchronizedGuardTrip = false;
		synchronized(this) {
			// don't write if the engine left the recording state while reading; checked under
			// the lock, so no block is written after pause() or disable() took it
			if (state != AudioEngineState.RECORDING) {
				return;
			}
			
			// limit to the maximum length
			if (audioCurrentFramePosition + read > audioCurrentMaxFrameCount) {
				read = audioCurrentMaxFrameCount - audioCurrentFramePosition;
			}
			
			// Incoming frames go into the window at the current position before gain and voice
			// detection. Voice detection may then shorten them or move them backwards before they
			// are written.
			System.arraycopy(audioInBuffer, 0, sliceBuffer,
					offsetInSlices(audioCurrentFramePosition, read), read);
			
			// apply gain
			applyGain(read);
			
			withoutPause = checkForSound(read);
			// Writes the kept frames plus any frames checkForSound marked for rewriting. This must
			// run before the position advances, because writeAudioBuffer counts from the current
			// position.
			writeAudioBuffer(withoutPause, true);
			
			audioCurrentFramePosition += withoutPause;
			
			dictation.setCurrentPosition(audioCurrentFramePosition);
			
			// The length grows only when recording passes the old end. Recording inside the
			// existing audio overwrites it in place.
			if (audioCurrentFramePosition > audioCurrentFrameCount) {
				audioCurrentFrameCount = audioCurrentFramePosition;
				dictation.setCurrentLength(audioCurrentFrameCount);
			}
			
			if (audioCurrentFramePosition >= audioCurrentMaxFrameCount) {
				synchronizedGuardTrip = true;
			}
		}
		
		if (synchronizedGuardTrip) {
			pause();
		}
		
		// Shifts the window forward as the position moves, adding a file when the window reaches
		// the last slices.
		checkSlicePosition(true);
	}
	
	// writes frames from the slice buffer to the audio files, starting at the
	// current position (minus pending rewrite frames if remember is set)
	private void writeAudioBuffer(int toWrite, boolean remember) {
		
		synchronized(this) {
		int rewriteCopy = 0;
		
		if (remember == true) {
			// With remember set, writing starts rewriteFrames before the position. rewriteFrames
			// shrinks by each part written.
			toWrite += rewriteFrames;
			rewriteCopy = -rewriteFrames;
		}
		
		try {
			while (toWrite > 0) {
				int bufferstartSlice = (audioCurrentFramePosition + rewriteCopy) / SLICEFRAMES;
				int file = bufferstartSlice / FILESLICES;
				
				// write at most up to the end of the current slice
				int toWriteThisRun;
				if ((bufferstartSlice + 1) * SLICEFRAMES > audioCurrentFramePosition + rewriteCopy + toWrite) {
					toWriteThisRun = toWrite;
				} else {
					toWriteThisRun = (bufferstartSlice + 1) * SLICEFRAMES - (audioCurrentFramePosition + rewriteCopy);
				}
				
				RandomAccessFile activeFile = files.get(file);
				
				// byte position within the file
				long bytePosition = (audioCurrentFramePosition + rewriteCopy) % (AudioEngine.SLICEFRAMES * AudioEngine.FILESLICES) * 2;
				
				int bufferOffset = offsetInSlices(audioCurrentFramePosition + rewriteCopy, toWrite);
				
				ByteBuffer b = ByteBuffer.allocate(toWriteThisRun * 2);
				for (int i = 0; i < toWriteThisRun; ++i) {
					b.putShort(sliceBuffer[bufferOffset + i]);
				}
				activeFile.seek(bytePosition);
				activeFile.write(b.array());
				
				toWrite -= toWriteThisRun;
				rewriteCopy += toWriteThisRun;
				if (remember == true && rewriteFrames > 0) {
					rewriteFrames -= toWriteThisRun;
					if (rewriteFrames < 0) {
						rewriteFrames = 0;
					}
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		}
	}
	
	// keeps the slice buffer around the current position; while writing,
	// shifting forward adds audio files when needed
	private void checkSlicePosition(boolean shiftPositivelyDuringwriting) {
		
		synchronized(this) {
		
		final int sliceShift = 2;
		
		int centerSlice = audioCurrentFramePosition / SLICEFRAMES;
		
		int middleSlice = leftSlice + sliceShift;
		final int allSlices = files.size() * FILESLICES;
		
		int newLeftSlice = leftSlice;
		
		if (Math.abs(centerSlice - middleSlice) > 1) {
			newLeftSlice = centerSlice - sliceShift;
		} else if (centerSlice < middleSlice && leftSlice > 0) {
			newLeftSlice--;
		} else if (centerSlice > middleSlice) {
			
			// when not recording
			if (shiftPositivelyDuringwriting == false && leftSlice < allSlices - SLICEBUFFERSLICES) {
				newLeftSlice++;
			}
			
			// shift positively during writing at limit
			if (shiftPositivelyDuringwriting == true) {
				// While recording, a new file is added when the window reaches the last slices, so
				// the recording can grow.
				if (leftSlice >= allSlices - SLICEBUFFERSLICES) {
					addAudioFile();
				}
				newLeftSlice++;
			}
		}
		
		if (newLeftSlice > allSlices - SLICEBUFFERSLICES) {
			newLeftSlice = allSlices - SLICEBUFFERSLICES;
		}
		if (newLeftSlice < 0) {
			newLeftSlice = 0;
		}
		
		if (leftSlice == newLeftSlice) {
			return;
		}
		
		// System.arraycopy handles the overlapping source and target as if through a temporary
		// copy, so shifting within the same array is valid in both directions.
		if (leftSlice == newLeftSlice - 1) {
			// shift right
			System.arraycopy(sliceBuffer, SLICEFRAMES, sliceBuffer,
					0, SLICEFRAMES * 4);
			leftSlice++;
			dictation.setLeftSlice(leftSlice);
			loadSlice(4);
		} else if (leftSlice == newLeftSlice + 1) {
			// shift left
			System.arraycopy(sliceBuffer, 0, sliceBuffer,
					SLICEFRAMES, SLICEFRAMES * 4);
			leftSlice--;
			dictation.setLeftSlice(leftSlice);
			loadSlice(0);
		} else {
			resetSlices();
		}
		}
	}
	
	// reloads all slices around the current position
	private synchronized void resetSlices() {
		final int centerSlice = audioCurrentFramePosition / SLICEFRAMES;
		
		final int allSlices = files.size() * FILESLICES;
		
		leftSlice = centerSlice - 2;
		final int maxLeftSlice = allSlices - SLICEBUFFERSLICES;
		
		if (leftSlice > maxLeftSlice) {
			leftSlice = maxLeftSlice;
		}
		if (leftSlice < 0) {
			leftSlice = 0;
		}
		
		dictation.setLeftSlice(leftSlice);
		
		for (int i = 0; i < SLICEBUFFERSLICES; ++i) {
			loadSlice(i);
		}
	}
	
	// assume leftslice is set
	// replaces sliceBuffer[n]
	private void loadSlice(int n) {
		final int file = (leftSlice + n) / FILESLICES;
		try {
			RandomAccessFile activeFile = files.get(file);
			
			final int sliceInActiveFile = leftSlice + n - (file * FILESLICES);
			
			final int startFrame = sliceInActiveFile * SLICEFRAMES;
			
			final long remaining = activeFile.length() / 2 - startFrame;
			if (remaining < 0) {
				// slice not recorded yet
				final int startOffset = n * SLICEFRAMES;
				Arrays.fill(sliceBuffer, startOffset, startOffset + SLICEFRAMES, (short)0);
				return;
			}
			int toRead = (int)Math.min(remaining, SLICEFRAMES);
			
			activeFile.seek(startFrame * 2);
			byte[] buffer = new byte[SLICEFRAMES * 2];
			activeFile.read(buffer, 0, SLICEFRAMES * 2);
			ByteBuffer wrb = ByteBuffer.allocate(SLICEFRAMES * 2);
			wrb.put(buffer);
			wrb.position(0);
			
			for (int i = 0; i < SLICEFRAMES; ++i) {
				sliceBuffer[n * SLICEFRAMES + i] = (i < toRead) ? wrb.getShort() : 0;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * The next file index is files.size(). Mode "rwd" writes file content synchronously to
	 * storage. The new file count is saved to the dictation.
	 */
	private void addAudioFile() {
		File file = this.dictation.getAudioFileForIndex(files.size());
		try {
			if (file.exists() == false) {
				file.createNewFile();
			}
			files.add(new RandomAccessFile(file, "rwd"));
			this.dictation.setFilecount(files.size());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	// offset in sample frames
	private int offsetInSlices(int offset, int toWrite) {
		
		offset -= leftSlice * SLICEFRAMES;
		
		if (offset < 0) {
			throw new RuntimeException("OFFSET1: " + offset + " | " + toWrite + "|" + leftSlice);
		}
		if (offset + toWrite >= SLICEFRAMES * SLICEBUFFERSLICES) {
			throw new RuntimeException("OFFSET2: " + offset + " | " + toWrite + "|" + leftSlice);
		}
		return offset;
	}
	
	/**
	 * Scales the frames at the current position in place and clamps them to the 16-bit range. For
	 * example, gain 3 on a sample of 20000 gives 60000, which is clamped to 32767.
	 */
	private void applyGain(int toRead) {
		for (int i = 0; i < toRead; ++i) {
			int offset = offsetInSlices(audioCurrentFramePosition + i, toRead);
			int after = (int)Math.round(sliceBuffer[offset] * gain);
			
			if (after > Short.MAX_VALUE) {
				after = Short.MAX_VALUE;
			}
			if (after < Short.MIN_VALUE) {
				after = Short.MIN_VALUE;
			}
			sliceBuffer[offset] = (short)after;
		}
	}
	
	// writes the next chunk to the player; returns false at the end of the recording
	private boolean playStep() {
		
		if (audioCurrentFramePosition >= audioCurrentFrameCount) {
			return false;
		}
		
		int chunkFrameCount = playBufferSize / 2;
		
		synchronized(this) {
		
		if (audioCurrentFramePosition + chunkFrameCount > audioCurrentFrameCount) {
			chunkFrameCount = audioCurrentFrameCount - audioCurrentFramePosition;
		}

		if (audioBufferTemp == null) {
			throw new DictamusHandleException("Error during playback. Please contact support.");
		}
		
		System.arraycopy(sliceBuffer, offsetInSlices(audioCurrentFramePosition, chunkFrameCount),
				audioBufferTemp, 0, chunkFrameCount);
		
		}
		
		// blocks until the data is passed to the player
		final int written = player.write(audioBufferTemp, 0, chunkFrameCount);
		
		synchronized(this) {
			
		if (written > 0) {
			audioCurrentFramePosition += written;
			
			dictation.setCurrentPosition(audioCurrentFramePosition);
		}
		
		}
		
		checkSlicePosition(false);
		return true;
	}
	
	/**
	 * setState cancels the task with cancel(true). The loop then ends at its next check.
	 */
	private class AsyncPlayerTask extends AsyncTask<AudioEngine, Integer, Integer> {
		
		@Override
		protected Integer doInBackground(AudioEngine... engines) {
			while (!isCancelled() && playStep() == true) {
			}
			
			return null;
		}
		
		@Override
	     protected void onPreExecute() {
	         super.onPreExecute();
	     }
		
		/**
		 * Runs on the main thread. Only a run that reached the end of the recording returns the
		 * engine to IDLE.
		 */
		@Override
	     protected void onPostExecute(Integer result) {
			// playback reached the end
			if (!isCancelled()) {
				pause();
			}
	     }
		
		@Override
	     protected void onProgressUpdate(Integer... progress) {
	     }
	}
	
	private void increaseVersion() {
		
		this.dictation.increaseVersion();
	}
	
	/**
	 * Called for phone-state broadcasts, through the receiver registered in enable().
	 */
	@Override
	public void phoneCall() {
		pause();
	}
	
	public void setBluetoothMode(boolean newMode) {
		bluetoothMode = newMode;
	}
}
