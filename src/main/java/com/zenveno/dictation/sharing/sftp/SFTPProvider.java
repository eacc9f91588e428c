/*
 * Connects SFTP to the sharing framework: each profile is rebuilt from its uuid as an SFTPProfile,
 * uploads run in a new SFTPWorker, and the SFTP plugin name serves as both title and provider id.
 */
package com.zenveno.dictation.sharing.sftp;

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

public class SFTPProvider extends Provider
{
	
	public SFTPProvider( Context context )
	{
		super( context );
	}

	@Override
	public String getTitle()
	{
		// Uses the enum name instead of a string resource, so the title reads the same in every
		// locale.
		return Plugins.SFTP.name();
	}

	@Override
	public Profile getProfileFromUUID( String uuid )
	{
		return new SFTPProfile( this, uuid );
	}

	@Override
	public SharingWorker getSharingWorker( Profile profile, List<Dictation> dictations )
	{
		return new SFTPWorker( profile, dictations );
	}
	
	@Override
	public Drawable getIconDrawable()
	{		
		// Uses an FTP drawable resource as the icon.
		return DrawableUtil.getDrawableFromResource( context, R.drawable.ftp_b_2x);		
	}
	
	@Override	
	public String getProviderId()
	{	
		return Plugins.SFTP.name();
	}
	
}
