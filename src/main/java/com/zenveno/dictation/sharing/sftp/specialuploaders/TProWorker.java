/*
 * Subclass of SFTPWorker that adds no behaviour, so uploads run as plain SFTP uploads.
 */
package com.zenveno.dictation.sharing.sftp.specialuploaders;

import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.sftp.SFTPWorker;

import java.util.List;

public class TProWorker extends SFTPWorker{

	public TProWorker(Profile profile, List<Dictation> dictations) {
		super(profile, dictations);

	}

	
}
