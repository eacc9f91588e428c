/*
 * Reports recording as permitted in every case, so nothing blocks recording.
 */
package com.zenveno.dictation.core;

public class RecordingAlwaysAvailableCheck implements IRecordingAvailableCheck {

	@Override
	public boolean isRecordingAvailable() {
		return true;
	}

}
