package com.zenveno.dictation.sharing.sftp.specialuploaders;

public enum TProPreferences {
	HOST, PORT, PATH, USERNAME, PASSWORD
}
