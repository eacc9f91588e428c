/*
 * Registers Dropbox as a sharing destination under the name of Plugins.DROPBOX. It builds a
 * DropboxProfileV2 for a stored uuid and a DropboxWorkerV2 to upload a profile's dictations.
 */
package com.zenveno.dictation.sharing.dropboxv2;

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

public class DropboxProviderV2 extends Provider {

    public DropboxProviderV2(Context context) {
        super(context);
    }

    @Override
    public String getProviderId() {
        return Plugins.DROPBOX.name();
    }

    @Override
    public Drawable getIconDrawable() {
        return DrawableUtil.getDrawableFromResource(context, R.drawable.dropbox_b_2x);
    }

    @Override
    public Profile getProfileFromUUID(String uuid) {
        // A new profile is built on each call, so it reads the current preferences.
        return new DropboxProfileV2(this, uuid);
    }

    @Override
    public String getTitle() {
        // The "$1" in the title resource is replaced with the Dropbox plugin's name; the dollar
        // sign is escaped because replaceAll takes a regex.
        return context.getString(R.string.newSharingDestinationProfile).replaceAll("\\$1", Plugins.DROPBOX.toString());
    }

    @Override
    public SharingWorker getSharingWorker(Profile profile, List<Dictation> dictations) {
        return new DropboxWorkerV2(profile, dictations);
    }

}
