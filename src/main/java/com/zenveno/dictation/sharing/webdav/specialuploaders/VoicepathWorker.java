/*
 * Uploads dictations to Voicepath through the inherited WebDAV worker, with only the uploaded file
 * size check turned off.
 */
package com.zenveno.dictation.sharing.webdav.specialuploaders;

import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.webdav.WebdavWorker;

import java.util.List;

import org.apache.http.HttpResponse;

public class VoicepathWorker extends WebdavWorker {

	/**
	 * Just passes the profile and dictations on; all upload logic comes from WebdavWorker.
	 */
	public VoicepathWorker(Profile profile, List<Dictation> dictations) {
		super(profile, dictations);
	}

	// The uploaded file size is not checked for this server.
	@Override protected void checkFileSize(HttpResponse response, long fileSize) {
	}
	
}
