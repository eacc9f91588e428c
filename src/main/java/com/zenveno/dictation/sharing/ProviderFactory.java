/*
 * Maps each Plugins constant to a newly built Provider tied to the given Context. getProviderMap
 * walks the enum values and asks getProvider for each one. getProvider is a chain of equality
 * checks with one branch per destination, and each branch returns a new instance. Nothing is
 * cached, so every call builds new objects, and a constant that no branch handles yields null.
 */
package com.zenveno.dictation.sharing;

import android.content.Context;
import android.util.Log;

import com.zenveno.dictation.Plugins;
import com.zenveno.dictation.sharing.app.AppProvider;
import com.zenveno.dictation.sharing.dropboxv2.DropboxProviderV2;
import com.zenveno.dictation.sharing.email.EmailProvider;
import com.zenveno.dictation.sharing.emaildirect.EmailDirectProvider;
import com.zenveno.dictation.sharing.emaildirect.specialuploaders.GrundigProvider;
import com.zenveno.dictation.sharing.export.ExportProvider;
import com.zenveno.dictation.sharing.ftp.FTPProvider;
import com.zenveno.dictation.sharing.ftp.specialuploaders.OTSProvider;
import com.zenveno.dictation.sharing.ftp.specialuploaders.OutsecProvider;
import com.zenveno.dictation.sharing.ftp.specialuploaders.PHFProvider;
import com.zenveno.dictation.sharing.ftp.specialuploaders.PreScribeProvider;
import com.zenveno.dictation.sharing.ftp.specialuploaders.SpeakWriteProvider;
import com.zenveno.dictation.sharing.ftp.specialuploaders.SynapseProvider;
import com.zenveno.dictation.sharing.ftp.specialuploaders.VivaTranscriptionProvider;
import com.zenveno.dictation.sharing.ftp.specialuploaders.WarwickshireOCProvider;
import com.zenveno.dictation.sharing.ftp.specialuploaders.WetypeProvider;
import com.zenveno.dictation.sharing.ftp.specialuploaders._123dictateProvider;
import com.zenveno.dictation.sharing.ftp.specialuploaders.iTranscriptionProvider;
import com.zenveno.dictation.sharing.sftp.SFTPProvider;
import com.zenveno.dictation.sharing.sftp.specialuploaders.DictateMeProvider;
import com.zenveno.dictation.sharing.sftp.specialuploaders.IVanoProvider;
import com.zenveno.dictation.sharing.sftp.specialuploaders.KMSProvider;
import com.zenveno.dictation.sharing.sftp.specialuploaders.LegalTypistProvider;
import com.zenveno.dictation.sharing.sftp.specialuploaders.TProProvider;
import com.zenveno.dictation.sharing.sftp.specialuploaders.TranscribeUKProvider;
import com.zenveno.dictation.sharing.specialuploaders.advoware.AdvowareProvider;
import com.zenveno.dictation.sharing.webdav.WebdavProvider;
import com.zenveno.dictation.sharing.webdav.specialuploaders.MxSecureProvider;
import com.zenveno.dictation.sharing.webdav.specialuploaders.MyDocsOnlineProvider;
import com.zenveno.dictation.sharing.webdav.specialuploaders.VoicepathProvider;

import java.util.EnumMap;
import java.util.Map;

public class ProviderFactory {

	/**
	 * Calls getProvider once per constant in declaration order, so every constant becomes a key
	 * with its own provider instance; a constant with no matching branch maps to null instead of
	 * being left out.
	 */
	public static Map<Plugins, Provider> getProviderMap(Context context) {
		// EnumMap keeps keys in enum declaration order and accepts null values, which getProvider
		// can return.
		Map<Plugins, Provider> providerMap = new EnumMap<>(Plugins.class);
		for (Plugins plugin : Plugins.values()) {
			providerMap.put(plugin, ProviderFactory.getProvider(context, plugin));
		}
		return providerMap;
	}
	
	/**
	 * Precondition: plugin must not be null, because the first check calls plugin.equals and would
	 * throw NullPointerException. Each constant matches at most one branch, so the branch order
	 * does not change the result.
	 */
	public static Provider getProvider(Context context, Plugins plugin) {
		// equals on an enum constant is an identity comparison, the same as ==.
		if (plugin.equals(Plugins.EMAIL)) {
			return new EmailProvider(context);
		} else if (plugin.equals(Plugins.EXPORT)) {
			return new ExportProvider(context);
		} else if (plugin.equals(Plugins.FTP)) {
			return new FTPProvider(context);
		} else if (plugin.equals(Plugins.DROPBOX)) {
			return new DropboxProviderV2(context);
		} else if (plugin.equals(Plugins.SFTP)) {
			return new SFTPProvider(context);
		} else if (plugin.equals(Plugins.WEBDAV)) {
			return new WebdavProvider(context);
		} else if (plugin.equals(Plugins.EMAILDIRECT)) {
			return new EmailDirectProvider(context);
		} else if (plugin.equals(Plugins.APP)) {
			return new AppProvider(context);
		} else if (plugin.equals(Plugins.OUTSEC)) {
			return new OutsecProvider(context);
		} else if (plugin.equals(Plugins._123DICTATE)) {
			return new _123dictateProvider(context);
		} else if (plugin.equals(Plugins.ITRANSCRIPTION)) {
			return new iTranscriptionProvider(context);
		} else if (plugin.equals(Plugins.LEGALTYPIST)) {
			return new LegalTypistProvider(context);
		} else if (plugin.equals(Plugins.OTS)) {
			return new OTSProvider(context);
		} else if (plugin.equals(Plugins.PHF)) {
			return new PHFProvider(context);
		} else if (plugin.equals(Plugins.PRESCRIBE)) {
			return new PreScribeProvider(context);
		} else if (plugin.equals(Plugins.SPEAKWRITE)) {
			return new SpeakWriteProvider(context);
		} else if (plugin.equals(Plugins.SYNAPSE)) {
			return new SynapseProvider(context);
		} else if (plugin.equals(Plugins.VIVATRANSCRIPTION)) {
			return new VivaTranscriptionProvider(context);
		} else if (plugin.equals(Plugins.WARWICKSHIREOC)) {
			return new WarwickshireOCProvider(context);
		} else if (plugin.equals(Plugins.MYDOCSONLINE)) {
			return new MyDocsOnlineProvider(context);
		} else if (plugin.equals(Plugins.TRANSCRIBEUK)) {
			return new TranscribeUKProvider(context);
		} else if (plugin.equals(Plugins.TPRO)) {
			return new TProProvider(context);
		} else if (plugin.equals(Plugins.MXSECURE)) {
			return new MxSecureProvider(context);
		} else if (plugin.equals(Plugins.ADVOWARE)) {
			return new AdvowareProvider(context);
		} else if (plugin.equals(Plugins.GRUNDIG)) {
			return new GrundigProvider(context);
		} else if (plugin.equals(Plugins.IVano)) {
			return new IVanoProvider(context);
		} else if (plugin.equals(Plugins.KMS)) {
			return new KMSProvider(context);
		} else if (plugin.equals(Plugins.WETYPE)) {
			return new WetypeProvider(context);
		} else if (plugin.equals(Plugins.VOICEPATH)) {
			return new VoicepathProvider(context);
		} else if (plugin.equals(Plugins.DICTATEME)) {
			return new DictateMeProvider(context);
		} else
			Log.d("PluginFactory", "Plugin not found: " + plugin.toString());
		// Reached only when no branch matched, because every matching branch returns; the
		// braceless else above covers just the log call.
		return null;

	}

}
