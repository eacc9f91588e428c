/*
 * Connects the EMAIL plugin id to its icon, title, profiles and worker. A profile UUID becomes an
 * EmailProfile that loads its stored settings, and a profile with a list of dictations becomes an
 * EmailWorker that sends them through a mail app.
 */
package com.zenveno.dictation.sharing.email;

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

public class EmailProvider extends Provider
{
    public EmailProvider(Context p_Context)
    {
        super(p_Context);
    }

    @Override
    public Drawable getIconDrawable()
    {
        return DrawableUtil.getDrawableFromResource(context, R.drawable.email_b_2x);
    }

    @Override
    public String getTitle()
    {
        return context.getString(R.string.newEmailProfile);
    }

    @Override
    public String getProviderId()
    {
        return Plugins.EMAIL.name();
    }

    @Override
    public Profile getProfileFromUUID(String p_uuid)
    {
        // Builds a new profile on each call, so it reflects the settings stored at that moment.
        return new EmailProfile(this, p_uuid);
    }

    @Override
    public SharingWorker getSharingWorker(Profile p_profile, List<Dictation> p_dictationList)
    {
        return new EmailWorker(p_profile, p_dictationList);
    }

	@Override
	public boolean supportsDeleteAfterSharing() {
		// Keeps the delete-after-sharing option off, matching EmailProfile, which sets
		// deleteAfterSharing to false.
		return false;
	}
}
