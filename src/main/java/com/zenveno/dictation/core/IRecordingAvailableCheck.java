package com.zenveno.dictation.core;

/**
 * Policy the engine consults to decide whether it may enter recording state.
 */
public interface IRecordingAvailableCheck {
	
	/**
	 * Returns whether the audio engine should be allowed to enter recording state
	 * @return true if recording is allowed
	 */
	public boolean isRecordingAvailable();
	
}
