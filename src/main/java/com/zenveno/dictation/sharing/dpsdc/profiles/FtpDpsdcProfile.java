/*
 * An FTP profile whose host, port, path and implicit-TLS setting come from content loaded by
 * DpsdcProfileUtil when the profile is built, with SSL forced on. The matching connection settings
 * are hidden from the preference screen. Username, password, SSL verification and the XML
 * companion are left to FTPProfile.
 */
package com.zenveno.dictation.sharing.dpsdc.profiles;

import android.preference.PreferenceScreen;

import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.sharing.Provider;
import com.zenveno.dictation.sharing.dpsdc.model.DpsdcProfileUtil;
import com.zenveno.dictation.sharing.dpsdc.model.json.ProfileV1Content;
import com.zenveno.dictation.sharing.ftp.FTPProfile;

import java.io.File;

public class FtpDpsdcProfile extends FTPProfile {

    private final ProfileV1Content dpsdcContent;

    public FtpDpsdcProfile(Provider provider, String uuid) {
        super(provider, uuid);
        // This is loaded once per instance, and the host, port, path and TLS getters read from it,
        // so later changes to the content reach only a new profile.
        dpsdcContent = DpsdcProfileUtil.getDpsdcContent(this);
    }

    @Override
    public boolean isImplicitSsl() {
        return dpsdcContent.getFtpImplicitTLS();
    }

    @Override
    public boolean getSSL() {
        // SSL is on whatever is stored; showSSL returning false keeps the user from seeing a
        // switch that would have no effect.
        return true;
    }

    @Override
    public String getHost() {
        return dpsdcContent.getHost().getHostname();
    }

    @Override
    public int getPort() {
        return dpsdcContent.getPort();
    }

    @Override
    public String getUsername() {
        return super.getUsername();
    }

    @Override
    public String getPassword() {
        return super.getPassword();
    }

    @Override
    public String getPath() {
        return dpsdcContent.getPath();
    }

    @Override
    public void buildPreferenceScreen(PreferenceScreen root) {
        super.buildPreferenceScreen(root);

    }

    @Override
    public boolean getSSLVerify() {
        return super.getSSLVerify();
    }

    @Override
    public String getXMLCompanion(Dictation dictation, File temp) {
        return super.getXMLCompanion(dictation, temp);
    }

    /**
     * The host, implicit SSL, port, SSL and verify fields are hidden because their values come
     * from dpsdcContent or are fixed.
     */
    @Override
    public boolean showHost() {
        return false;
    }

    @Override
    public boolean showImplicitSSL() {
        return false;
    }

    @Override
    public boolean showPort() {
        return false;
    }

    @Override
    public boolean showSSL() {
        return false;
    }

    @Override
    public boolean showVerifySSL() {
        return false;
    }
}
