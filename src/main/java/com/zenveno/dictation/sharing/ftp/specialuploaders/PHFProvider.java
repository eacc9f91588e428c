/*
 * Registers the PHF upload option, reporting the PHF plugin id, its icon and its new-profile
 * title. It also acts as a factory, building a PHFProfile for a uuid and a PHFWorker for a profile
 * and dictation list.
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

public class PHFProvider extends Provider {

    public PHFProvider(Context context) {
        super(context);
    }

    @Override
    public String getProviderId() {
        return Plugins.PHF.name();
    }

    @Override
    public Drawable getIconDrawable() {
        return DrawableUtil.getDrawableFromResource(context, R.drawable.phf);
    }

    /**
     * Each call builds a new profile, whose constructor reads preferences and may seed the host
     * and port keys.
     */
    @Override
    public Profile getProfileFromUUID(String uuid) {
        return new PHFProfile(this, uuid);
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.newPHFProfile);
    }

    @Override
    public SharingWorker getSharingWorker(Profile profile, List<Dictation> dictations) {
        return new PHFWorker(profile, dictations);
    }

}
