/*
 * Gives this destination its own worker type, while all upload behaviour is inherited unchanged
 * from SFTPWorker, which receives the profile and dictations as passed in.
 */
package com.zenveno.dictation.sharing.sftp.specialuploaders;

import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.sftp.SFTPWorker;

import java.util.List;

public class TranscribeUKWorker extends SFTPWorker {

	public TranscribeUKWorker(final Profile profile, final List<Dictation> dictations) {
		super(profile, dictations);
	}
}
