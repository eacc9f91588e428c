/*
 * Plugs FTP sharing into the provider framework: the FTP plugin enum name identifies the provider
 * and is also its title, a stored uuid becomes an FTPProfile with that uuid's settings, and a
 * profile plus its dictations go to an FTPWorker.
 */
package com.zenveno.dictation.sharing.ftp;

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

public class FTPProvider extends Provider {

    public FTPProvider(Context context) {
        super(context);
    }

    @Override
    public String getProviderId() {
        return Plugins.FTP.name();
    }

    @Override
    public Drawable getIconDrawable() {
        return DrawableUtil.getDrawableFromResource(context, R.drawable.ftp_b_2x);
    }

    /**
     * A new FTPProfile is built on each call, so it reflects whatever values are stored at that
     * moment.
     */
    @Override
    public Profile getProfileFromUUID(final String uuid) {
        return new FTPProfile(this, uuid);
    }

    @Override
    public String getTitle() {
        return getProviderId();
    }

    @Override
    public SharingWorker getSharingWorker(final Profile profile, final List<Dictation> dictations) {
        // The worker gets the profile as given; no check is made here that it is an FTPProfile.
        return new FTPWorker(profile, dictations);
    }

}
