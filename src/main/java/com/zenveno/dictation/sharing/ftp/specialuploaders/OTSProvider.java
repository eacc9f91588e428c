/*
 * Registers the OTS upload option, reporting the OTS plugin id, its icon and its new-profile
 * title. It also acts as a factory, building an OTSProfile for a uuid and an OTSWorker for a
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

public class OTSProvider extends Provider {

    public OTSProvider(Context context) {
        super(context);
    }

    @Override
    public String getProviderId() {
        return Plugins.OTS.name();
    }

    @Override
    public Drawable getIconDrawable() {
        return DrawableUtil.getDrawableFromResource(context, R.drawable.ots);
    }

    /**
     * Each call builds a new profile, whose constructor reads preferences and may write the host
     * and port keys.
     */
    @Override
    public Profile getProfileFromUUID(String uuid) {
        return new OTSProfile(this, uuid);
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.newOTSProfile);
    }

    @Override
    public SharingWorker getSharingWorker(Profile profile, List<Dictation> dictations) {
        return new OTSWorker(profile, dictations);
    }

}
