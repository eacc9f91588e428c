/*
 * Profile type for its provider that overrides nothing, so its settings, file names and uploads
 * are those of a plain SFTPProfile.
 */
package com.zenveno.dictation.sharing.sftp.specialuploaders;

import com.zenveno.dictation.sharing.Provider;
import com.zenveno.dictation.sharing.sftp.SFTPProfile;

/**
 * SFTP profile for LegalTypist. Server and login come from the settings, as for any SFTP profile.
 */
public class LegalTypistProfile extends SFTPProfile {

	public LegalTypistProfile(Provider provider, String uuid) {
		super(provider, uuid);
	}
}
