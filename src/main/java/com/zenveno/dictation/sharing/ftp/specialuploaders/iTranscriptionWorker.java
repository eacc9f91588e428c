package com.zenveno.dictation.sharing.ftp.specialuploaders;

import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.ftp.FTPWorker;

import java.io.IOException;
import java.util.List;

public class iTranscriptionWorker extends FTPWorker
{

	public iTranscriptionWorker( Profile profile, List<Dictation> dictations )
	{
		super( profile, dictations );
	}

	/**
	 * Renames the upload to its remote name as FTPWorker does, then closes the FTP connection. A
	 * failed disconnect is only printed, and the worker is still marked finished.
	 */
	@Override
	public void finish()
	{
		super.finish();
		try
		{
			ftp.disconnect();
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
		finished = true;

	}

}
