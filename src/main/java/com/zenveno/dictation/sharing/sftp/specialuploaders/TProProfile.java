/*
 * Profile type for its provider that overrides nothing, so it behaves exactly as a plain
 * SFTPProfile.
 */
package com.zenveno.dictation.sharing.sftp.specialuploaders;

import com.zenveno.dictation.sharing.Provider;
import com.zenveno.dictation.sharing.sftp.SFTPProfile;

/**
 * SFTP profile for T-Pro. Server and login come from the settings, as for any SFTP profile.
 */
public class TProProfile extends SFTPProfile {

	public TProProfile(Provider provider, String uuid) {
		super(provider, uuid);
	}
}
