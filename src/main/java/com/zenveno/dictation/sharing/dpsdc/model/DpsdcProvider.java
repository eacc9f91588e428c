/*
 * Provider subclass backed by a parsed ProfileV1Content. The constructor hands the context to the
 * Provider superclass and keeps the content. getIconDrawable decodes the profile's Base64 icon
 * through DrawableUtil using that inherited context.
 */
package com.zenveno.dictation.sharing.dpsdc.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.sharing.DrawableUtil;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.Provider;
import com.zenveno.dictation.sharing.SharingWorker;
import com.zenveno.dictation.sharing.dpsdc.model.json.ProfileV1Content;

import java.util.List;

public class DpsdcProvider extends Provider {
    /**
     * Set once in the constructor; getIconDrawable reads its Base64 icon on each call, so
     * DrawableUtil.decodeDrawable runs again every time.
     */
    private final ProfileV1Content profileV1Content;

    public DpsdcProvider(Context context, ProfileV1Content profileV1Content) {
        super(context);
        this.profileV1Content = profileV1Content;
    }

    @Override
    public String getProviderId() {
        return "";
    }

    @Override
    public Drawable getIconDrawable() {
        return DrawableUtil.decodeDrawable(context, profileV1Content.getIconBase64());
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public Profile getProfileFromUUID(String profileUuid) {
        return null;
    }

    @Override
    public SharingWorker getSharingWorker(Profile profile, List<Dictation> dictations) {
        return null;
    }
}
