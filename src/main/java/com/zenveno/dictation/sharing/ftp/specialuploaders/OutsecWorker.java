/*
 * Uploads dictations with the inherited FTP worker logic unchanged; only a constructor passing
 * profile and dictations up is declared.
 */
package com.zenveno.dictation.sharing.ftp.specialuploaders;

import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.ftp.FTPWorker;

import java.util.List;

public class OutsecWorker extends FTPWorker {

    public OutsecWorker(Profile profile, List<Dictation> dictations) {
        super(profile, dictations);
    }

}
