package com.zenveno.dictation.core;

/**
 * Receives state changes from the audio engine together with its winding state.
 */
public interface AudioEngineListener {
	
	/**
	 * Implements a callback so the AudioEngine can inform the listener when state is changed
	 * @param state The State type
	 * @param windingState The windstate
	 */
	public void stateChangedTo(AudioEngine.AudioEngineState state, AudioEngine.WindingState windingState);
	
}
