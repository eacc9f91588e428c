/*
 * Uploads dictations with the inherited FTP worker logic, differing only in answering false when
 * asked whether autofix applies.
 */
package com.zenveno.dictation.sharing.ftp.specialuploaders;

import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.ftp.FTPWorker;

import java.util.List;

public class PHFWorker extends FTPWorker {

    public PHFWorker(Profile profile, List<Dictation> dictations) {
        super(profile, dictations);
    }

	public boolean isAutofix() {
		return false;
	}

}
