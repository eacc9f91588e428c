/*
 * Uploads run entirely through the inherited FTPWorker with the given profile and dictations;
 * nothing is added here.
 */
package com.zenveno.dictation.sharing.ftp.specialuploaders;

import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.ftp.FTPWorker;

import java.util.List;

public class PreScribeWorker extends FTPWorker {

	public PreScribeWorker(Profile profile, List<Dictation> dictations) {
		super(profile, dictations);
	}
}
