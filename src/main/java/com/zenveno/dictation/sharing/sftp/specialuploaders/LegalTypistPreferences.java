package com.zenveno.dictation.sharing.sftp.specialuploaders;

public enum LegalTypistPreferences {
	HOST, PORT, PATH, USERNAME, PASSWORD
}
