/*
 * Worker that goes through the dictations. For each one it sets progress to zero, stores the local
 * and remote file names in fields, and builds an HTTPS POST to the profile's host. It declares
 * background priority and that it needs the network.
 */
package com.zenveno.dictation.sharing.specialuploaders.outsecstandalone;

import com.zenveno.dictation.Constants;
import com.zenveno.dictation.core.exception.DictamusHandleException;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.SharingWorker;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

class OutsecStandaloneWorker extends SharingWorker {

	private String directory;
	private String tempUploadFileName;
	private String remoteFilename;

	public OutsecStandaloneWorker(Profile profile, List<Dictation> dictations) {
		super(profile, dictations);
	}

	public Map<Dictation, File> startWorker() {
		HashMap<Dictation, File> dictationHashMap = new HashMap<Dictation, File>();

		for (Dictation dictation : dictations) {
			try {
				// The cast assumes the provider gave this worker an OutsecStandaloneProfile; any
				// other profile throws and is wrapped below.
				OutsecStandaloneProfile profile = (OutsecStandaloneProfile)this.profile;
				File dictationFile = dictation.getDictationFile(this.profile);

				this.sendSharingProgress(0);

				this.directory = "";
				this.tempUploadFileName = this.directory + dictation.getDictationFile(this.profile).getName();
				this.remoteFilename = this.directory + this.profile.getWaveFileName(dictation);

				DefaultHttpClient httpClient = new DefaultHttpClient();

				// Uses https and the profile's host without a port, so the profile's port field
				// plays no part in this URL.
				String url = "https://" + profile.host +
						"/Dictamus/Api/Upload";

				HttpPost post = new HttpPost(url);
			} catch (Exception ex) {
				throw new DictamusHandleException(ex.getMessage(), ex);
			}
		}

		return dictationHashMap;
	}

	@Override
	public Integer getPriority() {
		return Constants.BACKGROUND_PRIORITY;
	}

	@Override
	public void cancelTest() {
	}

	@Override
	public void finish() {
	}

	@Override
	public void testConfiguration(Profile profile) {
	}

	@Override
	public boolean needsNetwork() {
		return true;
	}
}
