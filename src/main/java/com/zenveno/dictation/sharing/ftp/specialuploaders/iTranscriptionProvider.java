/*
 * Connects the iTranscriptionProfile and iTranscriptionWorker classes to the sharing framework:
 * each profile is rebuilt from its uuid, uploads run in a new iTranscriptionWorker, and the
 * provider is identified by the ITRANSCRIPTION plugin name.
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

public class iTranscriptionProvider extends Provider
{


	public iTranscriptionProvider( Context context )
	{
		super( context );
	}

	@Override
	public String getTitle()
	{
		return context.getString( R.string.newiTranscriptionProfile );
	}

	@Override
	public Profile getProfileFromUUID( String uuid )
	{
		// Constructs a new profile on each call, so it reflects whatever preferences are stored at
		// that moment.
		return new iTranscriptionProfile( this, uuid );
	}

	@Override
	public SharingWorker getSharingWorker( Profile profile, List<Dictation> dictations )
	{
		return new iTranscriptionWorker( profile, dictations );
	}

	@Override
	public Drawable getIconDrawable()
	{
		return DrawableUtil.getDrawableFromResource( context, R.drawable.itranscription );
	}
	
	@Override	
	public String getProviderId()
	{	
		return Plugins.ITRANSCRIPTION.name();
	}
}
