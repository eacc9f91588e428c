/*
 * Uploads for VIVATRANSCRIPTION; it adds no overrides, so all behaviour comes from FTPWorker and
 * the profile it is given.
 */
package com.zenveno.dictation.sharing.ftp.specialuploaders;

import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.ftp.FTPWorker;

import java.util.List;

public class VivaTranscriptionWorker extends FTPWorker {
	public VivaTranscriptionWorker(Profile profile, List<Dictation> selectedDictations) {
		super(profile, selectedDictations);
	}
}
