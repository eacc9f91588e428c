/*
 * Registers the Outsec upload option, reporting the OUTSEC plugin id, its icon and its new-profile
 * title. It also acts as a factory, building an OutsecProfile for a uuid and an OutsecWorker for a
 * profile and dictation list.
 */
package com.zenveno.dictation.sharing.ftp.specialuploaders;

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

public class OutsecProvider extends Provider {

    public OutsecProvider(Context context) {
        super(context);
    }

    @Override
    public String getProviderId() {
        return Plugins.OUTSEC.name();
    }

    @Override
    public Drawable getIconDrawable() {
        return DrawableUtil.getDrawableFromResource(context, R.drawable.outsec);
    }

    /**
     * Each call builds a new profile, whose constructor reads preferences and may seed the host
     * and port keys.
     */
    @Override
    public Profile getProfileFromUUID(String uuid) {
        return new OutsecProfile(this, uuid);
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.newOutsecProfile);
    }

    @Override
    public SharingWorker getSharingWorker(Profile profile, List<Dictation> dictations) {
        return new OutsecWorker(profile, dictations);
    }

}
