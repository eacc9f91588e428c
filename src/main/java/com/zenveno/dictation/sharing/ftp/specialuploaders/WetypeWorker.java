/*
 * Wetype uploads run on FTPWorker unchanged; the constructor only forwards the profile and
 * dictations.
 */
package com.zenveno.dictation.sharing.ftp.specialuploaders;

import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.ftp.FTPWorker;

import java.util.List;

public class WetypeWorker extends FTPWorker {

	public WetypeWorker(Profile profile, List<Dictation> dictations) {
		super(profile, dictations);
	}

}
