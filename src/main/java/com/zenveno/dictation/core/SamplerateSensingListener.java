/*
 * Audio engine listener that also receives a samplerate support result.
 */
package com.zenveno.dictation.core;

public interface SamplerateSensingListener extends AudioEngineListener {
	
	public void samplerateValid(boolean supportsSamplerate, int sr);
	
}
