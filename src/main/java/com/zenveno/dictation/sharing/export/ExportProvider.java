/*
 * Plugs file export into the sharing framework. It reports the EXPORT plugin id, icon and title,
 * and creates an ExportProfile for a uuid and an ExportWorker for a list of dictations.
 */
package com.zenveno.dictation.sharing.export;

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

public class ExportProvider extends Provider {

    public ExportProvider(Context context) {
        super(context);
    }

    @Override
    public String getProviderId() {
        return Plugins.EXPORT.name();
    }

    @Override
    public Drawable getIconDrawable() {
        return DrawableUtil.getDrawableFromResource(context, R.drawable.export_b_2x);
    }

    @Override
    public Profile getProfileFromUUID(String uuid) {
        // A new profile object is built on every call; its settings live in preferences keyed by
        // the uuid.
        return new ExportProfile(this, uuid);
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.newFileExportProfile);
    }

    @Override
    public SharingWorker getSharingWorker(Profile profile, List<Dictation> dictations) {
        return new ExportWorker(profile, dictations);
    }

}
