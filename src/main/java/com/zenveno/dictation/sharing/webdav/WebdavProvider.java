/*
 * Registers WebDAV as a sharing provider under the WEBDAV plugin name and supplies its icon and
 * title. It also acts as the factory that turns a stored profile uuid into a WebdavProfile, and a
 * profile plus dictations into a WebdavWorker.
 */
package com.zenveno.dictation.sharing.webdav;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.zenveno.dictation.Plugins;
import com.zenveno.dictation.R;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.sharing.DrawableUtil;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.Provider;
import com.zenveno.dictation.sharing.SharingWorker;

import java.util.List;

public class WebdavProvider extends Provider {

    public WebdavProvider(Context context) {
        super(context);
    }
    
    @Override
    public String getProviderId() {
        return Plugins.WEBDAV.name();
    }

    @Override
    public Drawable getIconDrawable() {
        return DrawableUtil.getDrawableFromResource(context, R.drawable.webdav_b_2x);
    }

    /**
     * A new profile is built on every call, so it reflects the preferences as stored at that
     * moment.
     */
    @Override
    public Profile getProfileFromUUID(String defaultUuid) {
        return new WebdavProfile(this, defaultUuid);
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.newWEBDAVProfile);
    }

    @Override
    public SharingWorker getSharingWorker(Profile profile,
            List<Dictation> dictations) {
        return new WebdavWorker(profile, dictations);
    }

}
