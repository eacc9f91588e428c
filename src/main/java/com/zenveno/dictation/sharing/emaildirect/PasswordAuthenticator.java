/*
 * Supplies one fixed user name and password to a javax.mail session whenever the server asks for
 * authentication.
 */
package com.zenveno.dictation.sharing.emaildirect;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Hands the profile's SMTP user name and password to the mail session.
 */
public class PasswordAuthenticator extends Authenticator {

    private final String user;
    private final String password;

    public PasswordAuthenticator(String user, String password) {
        this.user = user;
        this.password = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // A new PasswordAuthentication on every request, always with the same credentials.
        return new PasswordAuthentication(user, password);
    }
}
