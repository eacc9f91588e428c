/*
 * Worker for MyDocsOnline uploads that passes the profile and dictations to WebdavWorker and adds
 * nothing else.
 */
package com.zenveno.dictation.sharing.webdav.specialuploaders;

import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.webdav.WebdavWorker;

import java.util.List;

public class MyDocsOnlineWorker extends WebdavWorker {

    public MyDocsOnlineWorker(Profile profile, List<Dictation> dicts) {
        super(profile, dicts);
    }
}
