/*
 * Lists seventeen named preference keys for sender, recipient, message text, dictation details and
 * SMTP settings.
 */
package com.zenveno.dictation.sharing.emaildirect.specialuploaders;

public enum GrundigPreferences {
	SENDERNAME, SENDEREMAIL, ATTACHMENTPATH, TEXT, HIGHPRIORITY, DEFAULTSUBJECT, WORKTYPE, TYPIST, AUTHOR, HOST, PORT, SSL, AUTHENTICATION, USER, PASSWORD, RECIPIENTEMAIL, RECIPIENTNAME;
}
